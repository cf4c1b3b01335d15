-- An app that uses every function of plugin.cnkFileManager and plugin.pasteboard, and prints each
-- event that comes back. The calls run one after another.
local fileManager = require "plugin.cnkFileManager"
local pasteboard = require "plugin.pasteboard"

print("pasteboard.getType() = " .. tostring(pasteboard.getType()))
pasteboard.setAllowedTypes({ "URL" })
print("after setAllowedTypes({\"URL\"}): getType() = " .. tostring(pasteboard.getType()))
pasteboard.setAllowedTypes(nil)
print("after setAllowedTypes(nil): getType() = " .. tostring(pasteboard.getType()))

-- Files to copy and share, written into the Documents directory
local function writeFile(name, content)
	local file = io.open(system.pathForFile(name, system.DocumentsDirectory), "wb")
	file:write(content)
	file:close()
end
writeFile("photo.png", "PNG bytes of a photo")
writeFile("report.pdf", "PDF bytes of a report")
local photo = { filename = "photo.png", baseDir = system.DocumentsDirectory }
local report = { filename = "report.pdf", baseDir = system.DocumentsDirectory }

-- Each listener starts the next call.
local steps = {
	{ "getExternalPath public DIRECTORY_PICTURES", function(listener)
		fileManager.getExternalPath{ listener = listener, mainFolder = "DIRECTORY_PICTURES", isPublic = true }
	end },
	{ "copyFileToExternalStorage photo.png as copy.png", function(listener)
		fileManager.copyFileToExternalStorage{ listener = listener, file = { photo }, mainFolder = "DIRECTORY_PICTURES", newFileName = "copy.png" }
	end },
	{ "getExternalPath app-specific DIRECTORY_PICTURES", function(listener)
		fileManager.getExternalPath{ listener = listener, mainFolder = "DIRECTORY_PICTURES" }
	end },
	{ "shareFile one file", function(listener)
		fileManager.shareFile{ listener = listener, message = "Hi", url = { "a", "b" }, file = { photo } }
	end },
	{ "getExternalPath app root", function(listener)
		fileManager.getExternalPath{ listener = listener, mainFolder = "" }
	end },
	{ "copyFileToExternalStorage without a file", function(listener)
		fileManager.copyFileToExternalStorage{ listener = listener }
	end },
	{ "getExternalPath Saves/slot1", function(listener)
		fileManager.getExternalPath{ listener = listener, mainFolder = "Saves", subFolder = "slot1" }
	end },
	{ "shareFile two files, own chooser", function(listener)
		fileManager.shareFile{ listener = listener, message = "Hi", file = { photo, report }, defaultChooser = false, header = "Share with" }
	end },
	{ "getExternalPath public Unknown", function(listener)
		fileManager.getExternalPath{ listener = listener, mainFolder = "Unknown", isPublic = true }
	end },
	{ "shareFile a message only", function(listener)
		fileManager.shareFile{ listener = listener, message = "Just text" }
	end },
}

local current = 0
local function nextStep(event)
	if event then
		local keys = {}
		for key in pairs(event) do keys[#keys + 1] = key end
		table.sort(keys)
		for _, key in ipairs(keys) do print("  " .. key .. " = " .. tostring(event[key])) end
	end
	current = current + 1
	if steps[current] then
		print(steps[current][1])
		steps[current][2](nextStep)
	end
end
nextStep()
