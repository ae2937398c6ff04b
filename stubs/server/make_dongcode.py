#!/usr/bin/env python3
"""Makes src/main/assets/dongcode.db (the app's code database, read by CodeDatabaseHelper) from
stubs/server/stubdata.txt, the same places the server stand-in serves. Run from the project root:
    python3 stubs/server/make_dongcode.py
"""
import os, sqlite3

rows = [l.split() for l in open('stubs/server/stubdata.txt', encoding='utf-8') if l.strip() and not l.startswith('#')]
rows = [[f.replace('_', ' ') for f in r] for r in rows]
out = 'src/main/assets/dongcode.db'
if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
db.execute("PRAGMA page_size = 1024")
head = "id INTEGER PRIMARY KEY, sido TEXT, sigungu TEXT, dong TEXT, "
db.execute("CREATE TABLE android_metadata (locale TEXT)")
db.execute("INSERT INTO android_metadata VALUES ('en_US')")
db.execute("CREATE TABLE address (" + head + "code TEXT, cityName TEXT, region TEXT, umdName TEXT, ri TEXT, "
           "fullAddress TEXT, latitude TEXT, longitude TEXT)")
db.execute("CREATE TABLE dustCode (id INTEGER PRIMARY KEY, sido TEXT, stationName TEXT, stationCode TEXT)")
for t in ('golf', 'fishing', 'baseball', 'ski', 'mountain'):
    db.execute("CREATE TABLE %s (" % t + head + "name TEXT, code TEXT, cityName TEXT, region TEXT, ri TEXT, fullAddress TEXT)")
dongs = {}
for r in rows:
    if r[0] == 'dong':
        code, sido, gu, dong, stn, short, umd, lat, lon = r[1:10]
        dongs[code] = r
        db.execute("INSERT INTO address VALUES (NULL,?,?,?,?,?,?,?,'',?,?,?)",
                   (sido, gu, dong, code, stn, short, umd, ' '.join((sido, gu, dong)), lat, lon))
    elif r[0] == 'air':
        db.execute("INSERT INTO dustCode VALUES (NULL,?,?,?)", (r[3], r[4], r[1]))
    elif r[0] in ('golf', 'fishing', 'baseball', 'ski', 'mtn'):
        if r[0] == 'mtn':  # mountains: only the name and the forecast page code (col 9) are read
            table, name, code = 'mountain', r[2], 'mountain-forecast.jsp?mountainCode=' + r[1]
            d, address = [None] * 5 + [r[6], None], code
        else:
            table, name, code, address = r[0], r[1], r[2], r[3]
            d = dongs[code]
        db.execute("INSERT INTO %s VALUES (NULL,?,?,?,?,?,?,?,'',?)" % table,
                   (d[2], d[3], d[4], name, code, d[5], d[6], address))
db.commit()
db.execute("VACUUM")
db.close()
