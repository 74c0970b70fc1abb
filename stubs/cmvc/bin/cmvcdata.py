# A small stand-in for the CMVC command-line clients, written for this library's tests; it is not
# CMVC. It keeps one family's data in the folder named by the CMVC_STUB_DATA environment variable:
#   <release>/changes                one line per checked-in file version, oldest first:
#                                    path|SID|defect|author|yyyy/MM/dd HH:mm:ss
#   <release>/files/<path>/<SID>     the content of that version
#   <release>/tracks/<defect>        the track of a defect in a release: owner|yyyy/MM/dd HH:mm:ss|abstract
# Shared by the File and Track stand-ins beside it.
import os
import sys


def fail(program, message):
	sys.stderr.write("%s: %s\n" % (program, message))
	sys.exit(1)


def options(argv, flags):
	"""Reads '-name value' pairs; the names in flags take no value."""
	result = {}
	i = 0
	while i < len(argv):
		name = argv[i].lstrip("-")
		if name in flags:
			result[name] = True
			i += 1
		elif i + 1 < len(argv):
			result[name] = argv[i + 1]
			i += 2
		else:
			raise ValueError(argv[i])
	return result


def release_folder(program, release):
	data = os.environ.get("CMVC_STUB_DATA")
	if not data:
		fail(program, "CMVC_STUB_DATA is not set")
	folder = os.path.join(data, release or "")
	if not release or not os.path.isdir(folder):
		fail(program, "release %s does not exist" % release)
	return folder


def changes(folder):
	"""The release's changes as lists [path, SID, defect, author, date], oldest first."""
	path = os.path.join(folder, "changes")
	if not os.path.exists(path):
		return []
	with open(path, encoding="utf-8") as f:
		return [line.rstrip("\n").split("|") for line in f if line.strip()]
