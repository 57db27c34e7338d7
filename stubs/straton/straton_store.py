"""Straton PLC runtime stand-in: the variable store that t5cgi and t5ws share.

The runtime's variables live in one small JSON file, name -> value (a string), e.g.
{"app.PRICE": "98.50", "sys.appname": "dispenser_app"}. "app.*" are the PLC program's variables
(read/write), "sys.*" the runtime's own (read only). The file is created from variables.json
next to this module when missing; edit it to change or add variables, a later read sees it.
"""
import contextlib
import fcntl
import json
import os

STORE = "/var/lib/wp500-device/straton/variables.json"
SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "variables.json")
READ_ONLY, READ_WRITE = 1, 3


@contextlib.contextmanager
def _locked():
	os.makedirs(os.path.dirname(STORE), exist_ok=True)
	with open(STORE + ".lock", "w") as lock:
		fcntl.flock(lock, fcntl.LOCK_EX)
		yield


def _save(store):
	tmp = STORE + ".tmp"
	with open(tmp, "w") as f:
		json.dump(store, f, indent=1)
	os.replace(tmp, STORE)


def load():
	if not os.path.exists(STORE):
		with _locked():
			if not os.path.exists(STORE):
				with open(SEED) as f:
					_save(json.load(f))
	with open(STORE) as f:
		return json.load(f)


def item(store, name):
	"""One variable in the runtime's read form; an unknown name has value "?" and error 404."""
	if name in store:
		access = READ_WRITE if name.startswith("app.") else READ_ONLY
		return {"name": name, "value": str(store[name]), "access": access, "error": 0, "extError": 0}
	return {"name": name, "value": "?", "access": 0, "error": 404, "extError": 0}


def names(store):
	"""The program's variable names without their "app." prefix."""
	return [n[4:] for n in store if n.startswith("app.")]


def write(pairs):
	"""Writes all (name, value) pairs or none: returns (error, errorTxt, written variables)."""
	with _locked():
		store = load()
		for name, _ in pairs:
			if name not in store:
				return 404, "Unknown variable " + name, []
			if not name.startswith("app."):
				return 403, "Read only variable " + name, []
		for name, value in pairs:
			store[name] = str(value)
		_save(store)
	return 200, "OK", [item(store, name) for name, _ in pairs]


def reply(cmd, error, error_txt, data):
	return {"cmd": cmd, "error": error, "errorTxt": error_txt, "data": data}
