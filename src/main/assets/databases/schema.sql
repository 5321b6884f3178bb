CREATE TABLE IF NOT EXISTS user (_id INTEGER PRIMARY KEY, name TEXT, pin_hash TEXT, version INTEGER);
CREATE TABLE IF NOT EXISTS room (_id INTEGER PRIMARY KEY, name TEXT, version INTEGER);
CREATE TABLE IF NOT EXISTS tables (_id INTEGER PRIMARY KEY, name TEXT, id_room INTEGER, version INTEGER);
CREATE TABLE IF NOT EXISTS menu (_id INTEGER PRIMARY KEY, name TEXT, version INTEGER, category TEXT,
    mon INTEGER, tue INTEGER, wed INTEGER, thu INTEGER, fri INTEGER, sat INTEGER, sun INTEGER,
    start_time INTEGER, finish_time INTEGER, use_period INTEGER, start_date TEXT, finish_date TEXT);
CREATE TABLE IF NOT EXISTS menu_item (_id INTEGER PRIMARY KEY, version INTEGER, id_menu INTEGER, id_nom INTEGER, pos INTEGER);
CREATE TABLE IF NOT EXISTS r_menu (_id INTEGER PRIMARY KEY, name TEXT, version INTEGER, id_parent INTEGER,
    mon INTEGER, tue INTEGER, wed INTEGER, thu INTEGER, fri INTEGER, sat INTEGER, sun INTEGER,
    start_time INTEGER, finish_time INTEGER, use_period INTEGER, start_date TEXT, finish_date TEXT);
CREATE TABLE IF NOT EXISTS r_menu_item (_id INTEGER PRIMARY KEY, version INTEGER, id_menu INTEGER, id_nom INTEGER, pos INTEGER);
CREATE TABLE IF NOT EXISTS nomenclature (_id INTEGER PRIMARY KEY, name TEXT, unit TEXT, weight_item INTEGER,
    stop_list INTEGER, version INTEGER);
CREATE TABLE IF NOT EXISTS nom_image (_id INTEGER DEFAULT 1, id_nom INTEGER, pos INTEGER, id_main INTEGER, id_preview INTEGER);
CREATE TABLE IF NOT EXISTS image (_id INTEGER PRIMARY KEY, image_path TEXT, md5 TEXT);
CREATE TABLE IF NOT EXISTS price (_id INTEGER PRIMARY KEY, id_nom INTEGER, id_room INTEGER, price REAL, version INTEGER);
CREATE TABLE IF NOT EXISTS modifier (_id INTEGER PRIMARY KEY, name TEXT, global INTEGER, bound INTEGER,
    multiple INTEGER, information INTEGER, version INTEGER);
CREATE TABLE IF NOT EXISTS modifier_info_item (_id INTEGER, id_modifier INTEGER, name TEXT);
CREATE TABLE IF NOT EXISTS modifier_nom_apply (_id INTEGER PRIMARY KEY, id_modifier INTEGER, id_nom INTEGER);
CREATE TABLE IF NOT EXISTS modifier_nom_item (_id INTEGER PRIMARY KEY, id_modifier INTEGER, id_nom INTEGER);
CREATE TABLE IF NOT EXISTS orders (_id INTEGER PRIMARY KEY, name TEXT, version INTEGER, order_time INTEGER,
    order_type INTEGER, id_table INTEGER, id_user INTEGER, total REAL DEFAULT 0, discount REAL DEFAULT 0);
CREATE TABLE IF NOT EXISTS order_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_order INTEGER, id_nom INTEGER,
    name TEXT, qty REAL, price REAL, discount REAL DEFAULT 0, curs TEXT, sent INTEGER DEFAULT 0,
    printed INTEGER DEFAULT 0, cook_status INTEGER, id_position INTEGER DEFAULT -1, version INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS order_item_mod (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_order_item INTEGER,
    id_mod INTEGER, id_info INTEGER, qty REAL, price REAL);
