CREATE TABLE IF NOT EXISTS keyinfo (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	keyalg TEXT,
	keyindex INTEGER,
	keylength INTEGER,
	publickey TEXT,
	privatekey TEXT,
	cert TEXT,
	key TEXT
);
