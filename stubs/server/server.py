#!/usr/bin/env python3
"""Stand-in backend for the field work-order app (Android package com.ixtavan.aqtask).

The app talks to {url}/api/<action>. The real backend is not available, so this small server
implements the actions the app actually calls (derived from the app's own Java code). Every answer is computed from the data stored in DIR and from
the request: login checks user and password and hands out a token that later calls must send as
`tk`; lists are filtered by the request's `search`; partes, machine characteristics and uploaded
files are stored and served back.

Start:
    python3 stubs/server/server.py --port PORT --data DIR
PORT 0 picks a free port. The first stdout line is "listening 127.0.0.1:PORT". It listens on
127.0.0.1 only. In the app, set the server URL to http://127.0.0.1:PORT (or the forwarded
host:port); the app adds /api/ itself.

DIR holds db.json (all records, including login tokens, so tokens survive a restart), files/
(stored file bytes) and uploads/ (chunk buffers of uploads in progress). On the first start with
an empty DIR it is seeded from seed.json next to this file; parte dates there are day offsets and
become dates relative to that day.

MAIL: no mail can leave this machine. private/reportmail and the report an update asks for
(updateparte with _nfin=1) are only recorded in db.json under "outbox"; private/soporte
messages are recorded under "support".

Python 3 standard library only.
"""
import argparse
import copy
import datetime as dt
import hashlib
import html
import json
import os
import secrets
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.RLock()
DB = {}
DATA = ''
NO_DATE = '1900-01-01T00:00:00'


# ---------------------------------------------------------------- storage helpers

def stamp(t=None):
    return (t or dt.datetime.now()).strftime('%Y-%m-%dT%H:%M:%S')


def ms(t):
    return int(t.timestamp() * 1000)


def from_ms(v):
    return dt.datetime.fromtimestamp(int(v) / 1000.0)


def save():
    tmp = os.path.join(DATA, 'db.json.tmp')
    with open(tmp, 'w', encoding='utf-8') as f:
        json.dump(DB, f, ensure_ascii=False)
    os.replace(tmp, os.path.join(DATA, 'db.json'))


def fpath(fid):
    return os.path.join(DATA, 'files', str(fid))


def store_file(data, name, mime, fid=None, **meta):
    if fid is None:
        fid = DB['next_file']
    DB['next_file'] = max(DB['next_file'], fid + 1)
    with open(fpath(fid), 'wb') as f:
        f.write(data)
    DB['files'][str(fid)] = dict(meta, id=fid, name=name, mime=mime, length=len(data))
    return fid


def sniff(b):
    for sig, mime in ((b'\x89PNG', 'image/png'), (b'\xff\xd8', 'image/jpeg'), (b'GIF8', 'image/gif'),
                      (b'%PDF', 'application/pdf')):
        if b.startswith(sig):
            return mime
    return 'application/octet-stream'


def hashpw(pw, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt + '$' + hashlib.pbkdf2_hmac('sha256', pw.encode(), salt.encode(), 20000).hex()


def checkpw(pw, stored):
    return secrets.compare_digest(hashpw(pw, stored.split('$')[0]), stored)


def png(color, w=96, h=96):
    """Solid-colour RGB PNG."""
    rgb = bytes.fromhex(color)

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    raw = (b'\x00' + rgb * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def pdf(lines):
    """One-page PDF with the given text lines (Helvetica, WinAnsi)."""
    def esc(s):
        return s.replace('\\', '\\\\').replace('(', '\\(').replace(')', '\\)')
    text = 'BT /F1 11 Tf 50 800 Td 15 TL ' + ' '.join('(%s) Tj T*' % esc(l) for l in lines) + ' ET'
    stream = text.encode('cp1252', 'replace')
    objs = [b'<< /Type /Catalog /Pages 2 0 R >>',
            b'<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
            b'<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >>'
            b' /Contents 4 0 R >>',
            b'<< /Length %d >>\nstream\n' % len(stream) + stream + b'\nendstream',
            b'<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>']
    out, offs = b'%PDF-1.4\n', []
    for i, o in enumerate(objs, 1):
        offs.append(len(out))
        out += b'%d 0 obj\n' % i + o + b'\nendobj\n'
    xref = len(out)
    out += b'xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1) + b''.join(b'%010d 00000 n \n' % o for o in offs)
    return out + b'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, xref)


# ---------------------------------------------------------------- seeding

def seed():
    with open(os.path.join(HERE, 'seed.json'), encoding='utf-8') as f:
        S = json.load(f)
    DB.clear()
    DB.update({k: S[k] for k in ('clients', 'projects', 'states', 'grades', 'prefs', 'services', 'materials',
                                 'acs', 'evs', 'machines', 'chardefs')})
    DB.update(tokens={}, files={}, links=[], outbox=[], support=[], partes={}, uploads={}, next_file=101)
    DB['users'] = [dict({k: v for k, v in u.items() if k != 'password'}, pw=hashpw(u['password'])) for u in S['users']]
    DB['mchars'] = [dict(m, id=i) for i, m in enumerate(S['mchars'], 1)]
    for fs in S['files']:
        store_file(png(fs['png']), fs['name'], 'image/png', fid=fs['id'])
    DB['next_file'] = max(DB['next_file'], 101)
    today = dt.date.today()

    def at(day, hhmm):
        return dt.datetime.combine(today + dt.timedelta(days=day), dt.time.fromisoformat(hhmm))
    for sp in S['partes']:
        pid, done = str(sp['Id']), sp['st'] == 'C'
        f = at(sp['day'], sp['time'])
        ff = at(*sp['end']) if 'end' in sp else None
        cl = DB['clients'][sp['cl']]
        acts = []
        for m in sp.get('machines', []):
            mach = DB['machines'][str(m)]
            for code, evs in S['machine_actions'][str(m)]:
                ev_list = []
                for e in evs:
                    ev = {'Code': e}
                    if done:
                        d = DB['evs'][e]
                        if 'min' in d or 'max' in d:
                            lo = d.get('min', 0)
                            ev.update(Value=round((lo + d.get('max', lo + 10)) / 2.0, 1), Status=1)
                        else:
                            ev.update(Value=1, Status=1)
                    ev_list.append(ev)
                acts.append({'Code': code, 'MachineCode': m, 'MachineName': mach['Nombre'],
                             'MachineReference': mach['Referencia'], 'Completed': done,
                             'Observations': 'Sin incidencias' if done else '', 'Evaluations': ev_list})
        teams = [{'Code': 'T1', 'Employees': [{'Code': sp['mgr'], 'Actions': acts}]}] if acts else []
        p = {'Id': sp['Id'], 'CustomerCode': sp['cl'], 'ProjectCode': sp['prj'], 'ManagerCode': sp['mgr'],
             'StatusCode': sp['st'], 'NoticeDate': '/Date(%d)/' % ms(f), 'NoticeTime': '/Date(%d)/' % ms(f),
             'NoticeDetails': sp['notice'], 'Description': sp['desc'], 'WorkDetails': sp.get('work', ''),
             'Observations': '', 'ObservationsTechnical': '', 'ContactPerson': cl['contact'],
             'ContactVATNumber': cl['vat'], 'Teams': teams}
        DB['partes'][pid] = {'t': sp['t'], 'tipo': sp['tipo'], 'imp': sp['imp'], 'f': stamp(f),
                             'ff': stamp(ff) if ff else None, 'fm': stamp(), 'ml': cl['email'], 'dir': cl['dir'],
                             'phone': cl['phone'], 'p': p, 'srvs': copy.deepcopy(S['parte_srvs']),
                             'mats': copy.deepcopy(S['parte_mats']), 'personal': [],
                             'plog': [{'e': 'E01', 'f': stamp(f)}, {'e': 'E02', 'f': stamp(f)}]}
        for i, color in enumerate(S['photo_colors']):
            tipo = i // 2 + 1
            fid = store_file(png(color), 'foto_%s_%d_%d.png' % (pid, tipo, i % 2 + 1), 'image/png',
                             table='partestrabajo', iddata=pid)
            DB['links'].append({'p': pid, 'f': fid, 't': tipo})
        txt = ['Informe del parte %s' % pid, 'Cliente: ' + cl['n'], 'Aviso: ' + sp['notice'], 'Trabajo: ' + sp['desc']]
        for data, name, mime in ((pdf(txt), 'informe_%s.pdf' % pid, 'application/pdf'),
                                 ('\n'.join(txt).encode('utf-8'), 'notas_%s.txt' % pid, 'text/plain; charset=utf-8')):
            DB['links'].append({'p': pid, 'f': store_file(data, name, mime, table='partestrabajo', iddata=pid), 't': 0})
    save()


def load(data_dir):
    global DATA
    DATA = data_dir
    for sub in ('files', 'uploads'):
        os.makedirs(os.path.join(DATA, sub), exist_ok=True)
    path = os.path.join(DATA, 'db.json')
    if os.path.exists(path):
        with open(path, encoding='utf-8') as f:
            DB.update(json.load(f))
    else:
        seed()


# ---------------------------------------------------------------- request helpers

def parse_params(*sources):
    """Query and form pairs merged: P[key] = [values...]; PHP-style a[b]=v also gives P['a'] = [{'b': v}]."""
    P = {}
    for src in sources:
        for k, v in parse_qsl(src, keep_blank_values=True, encoding='utf-8', errors='replace'):
            P.setdefault(k, []).append(v)
            if '[' in k and k.endswith(']') and not k.startswith('['):
                base, *subs = k[:-1].replace('][', '[').split('[')
                node = P.setdefault(base, [{}])[0]
                if not isinstance(node, dict):
                    continue
                for s in subs[:-1]:
                    node = node.setdefault(s, {})
                node[subs[-1]] = v
    return P


def one(P, k, default=''):
    v = P.get(k)
    return v[0] if v and isinstance(v[0], str) else default


def user_by_code(code):
    return next((u for u in DB['users'] if u['c'] == code), None)


def uname(code):
    u = user_by_code(code)
    return u['n'] if u else ''


def who(P):
    for tk in P.get('tk', []):
        t = DB['tokens'].get(tk) if isinstance(tk, str) else None
        if t:
            return user_by_code(t['u'])
    return None


def ok(**kw):
    return dict(r=1, **kw)


def parte_actions(p):
    for team in p.get('Teams') or []:
        for emp in (team or {}).get('Employees') or [] if isinstance(team, dict) else []:
            for a in (emp or {}).get('Actions') or [] if isinstance(emp, dict) else []:
                if isinstance(a, dict):
                    yield a


def row(pid, r):
    """One list row with every key the list screens read."""
    p = r['p']
    st = p.get('StatusCode') or 'P'
    return {'num': pid, 't': r['t'], 'tp': r['tipo'], 'TipoParte': r['tipo'], 'imp': r['imp'],
            'Estado': st, 'estado': st, 'est': st, 'f': r['f'], 'ff': r['ff'] or NO_DATE,
            'cte': DB['clients'].get(p.get('CustomerCode') or '', {}).get('n', ''),
            'prj': DB['projects'].get(p.get('ProjectCode') or '', {}).get('n', ''),
            'tec': uname(p.get('ManagerCode')), 'Contacto': p.get('ContactPerson', ''), 'Telefono': r['phone'],
            'direccion': r['dir'], 'aviso': p.get('NoticeDetails', ''), 'd': p.get('Description', ''), '_fm': r['fm']}


def parte_rows(keep):
    rows = [row(pid, r) for pid, r in DB['partes'].items() if keep(pid, r)]
    return ok(l=sorted(rows, key=lambda x: x['f'], reverse=True))


def text_match(text, *values):
    text = text.strip().lower()
    return not text or any(text in str(v).lower() for v in values)


def machine_row(mid, m):
    chars = {c['c']: c['n'] for c in DB['chardefs']}
    cells = ''.join('<tr><td>%s</td><td>%s</td></tr>' % (html.escape(chars.get(c['c'], c['c'])), html.escape(c['v']))
                    for c in DB['mchars'] if str(c['maq']) == mid)
    out = {k: v for k, v in m.items() if k != 'prj'}
    out.update(Id=int(mid), Proyecto=DB['projects'].get(m['prj'], {}).get('n', ''),
               caracteristicas='<html><body><table border="1">%s</table></body></html>' % cells)
    return out


def new_parte_id():
    return str(max([int(k) for k in DB['partes']] + [1000]) + 1)


# ---------------------------------------------------------------- endpoints
# Each takes (handler, params, user) and returns a dict (JSON) or (status, content type, bytes, headers).

def login(h, P, user):
    t, pw = one(P, 't').strip(), one(P, 'p').strip()
    u = next((u for u in DB['users'] if u['login'] == t), None)
    if not u or not checkpw(pw, u['pw']):
        return {'r': -1}
    tk = secrets.token_hex(16)
    DB['tokens'][tk] = {'u': u['c'], 'at': stamp()}
    save()
    return ok(c=u['c'], n=u['n'], email=u['email'], tlf=u['tlf'], nif=u['nif'], foto=str(u['foto']), tk=tk)


def preferences(h, P, user):
    pr = dict(DB['prefs'])
    pr['logo'] = 'http://%s%s/api/aliquo/getfile.php?id=%s' % (h.headers.get('Host') or '127.0.0.1', h.prefix, pr['logo'])
    return ok(**pr)


def colores_grados(h, P, user):
    return ok(l=DB['grades'])


def todos(h, P, user):
    s = one(P, 'search')
    return parte_rows(lambda pid, r: text_match(s, pid, r['tipo'], *row(pid, r).values()))


def histcliente(h, P, user):
    return parte_rows(lambda pid, r: r['p'].get('CustomerCode') == one(P, 'search'))


def histproyecto(h, P, user):
    return parte_rows(lambda pid, r: r['p'].get('ProjectCode') == one(P, 'search'))


def histpartesmaqs(h, P, user):
    s = one(P, 'search').strip()
    return parte_rows(lambda pid, r: any(str(a.get('MachineCode')) == s for a in parte_actions(r['p'])))


def histpersonal(h, P, user):
    r = DB['partes'].get(one(P, 'search').strip())
    log = sorted(r['plog'], key=lambda x: x['f']) if r else []
    return ok(l=[{'Nombre': uname(e['e']) or e['e'], 'Fecha': e['f']} for e in log])


def empleados(h, P, user):
    return ok(l=[{'c': u['c'], 'n': u['n']} for u in DB['users']])


def me(h, P, user):
    return ok(i={'c': user['c'], 'n': user['n'], 'email': user['email']})


def servicios(h, P, user):
    emp = one(P, 'search').strip()
    return ok(l=[{'s': s['s'], 'n': s['n']} for s in DB['services'] if not emp or s['e'] is None or emp in s['e']])


def smateriales(h, P, user):
    s = one(P, 'search')
    return ok(l=[m for m in DB['materials'] if text_match(s, m['c'], m['n'])])


def fixed_rows(key):
    def fn(h, P, user):
        r = DB['partes'].get(one(P, 'search').strip())
        return ok(l=[dict(x, _rm=False) for x in r[key]] if r else [])
    return fn


def maquinaria(h, P, user):
    s = one(P, 'search')
    rows = [machine_row(mid, m) for mid, m in DB['machines'].items()]
    return ok(l=[m for m in rows if text_match(s, m['Nombre'], m['Proyecto'], m['NumSerie'], m['CodGama'], m['Modelo'])])


def parte(h, P, user):
    pid = one(P, 'id').strip()
    r = DB['partes'].get(pid)
    if not r:
        return {'r': 0}
    p = r['p']
    return ok(l={'p': p, '_acs': DB['acs'], '_evs': DB['evs'],
                 '_srvs': [dict(x, _rm=False) for x in r['srvs']], '_mats': [dict(x, _rm=False) for x in r['mats']],
                 'fs': [{'t': k['t'], 'a': k['f']} for k in DB['links'] if k['p'] == pid and k['t'] > 0],
                 'dir': r['dir'], 'cl': DB['clients'].get(p.get('CustomerCode') or '', {}).get('n', ''),
                 'prj': DB['projects'].get(p.get('ProjectCode') or '', {}).get('n', ''), 'ml': r['ml'] or '',
                 '_dtup': r['fm']})


def jload(text, default):
    try:
        return json.loads(text) if text else default
    except ValueError:
        return default


def updateparte(h, P, user):
    info = jload(one(P, 'info'), {})
    ip = info.get('p') if isinstance(info, dict) else None
    pid = str(ip.get('Id')) if isinstance(ip, dict) else ''
    r = DB['partes'].get(pid)
    if not r:
        return {'r': 0, 'i': 'Parte no encontrado'}
    p = r['p']
    for k, v in ip.items():       # blanks were stripped by the app: a missing key means "unchanged"
        if k != 'Id' and isinstance(v, (str, int, float, bool)):
            p[k] = v
    if isinstance(ip.get('Teams'), list):
        p['Teams'] = ip['Teams']
    if isinstance(info.get('ml'), str):
        r['ml'] = info['ml']
    for i, m in enumerate(info.get('_mats') or []):
        if i < len(r['mats']) and isinstance(m, dict) and 'ca' in m:
            r['mats'][i]['ca'] = str(m['ca'])
    for s in jload(one(P, 'servicios'), []):
        if isinstance(s, dict):
            r['srvs'].append({'c': s.get('c', ''), 'n': s.get('n', ''), 'hs': str(s.get('hs', '')), '_e': s.get('_e', '')})
    for m in jload(one(P, 'materiales'), []):
        if isinstance(m, dict):
            r['mats'].append({'c': m.get('c', ''), 'n': m.get('n', ''), 'ca': str(m.get('ca', '')),
                              'Modificable': m.get('Modificable', 1)})
    start = end = None
    try:
        ts, te = int(one(P, 'timestart', '-1')), int(one(P, 'timeend', '-1'))
        start = from_ms(ts) if ts > 0 else None
        end = from_ms(te) if te > 0 and ts > 0 and te >= ts else None
    except ValueError:
        pass
    if start:
        r['start'] = stamp(start)
    if end:
        r['ff'] = r['end'] = stamp(end)
    elif p.get('StatusCode') == 'C' and not r['ff']:
        r['ff'] = stamp()
    gps = {k: one(P, k) for k in ('ltstart', 'lgstart', 'ltend', 'lgend') if one(P, k)}
    if gps:
        r['gps'] = gps
    codes = [c for c in jload(one(P, 'personal'), []) if isinstance(c, str)]
    if codes:
        r['personal'] = codes
        r['plog'] += [{'e': c, 'f': stamp(start)} for c in codes]
    if one(P, '_nfin') == '1' and one(P, 'mails'):
        DB['outbox'].append({'parte': pid, 'to': one(P, 'mails'), 'by': user['c'], 'at': stamp(), 'via': 'updateparte'})
    r['fm'] = stamp()
    save()
    return ok()


def addparte(h, P, user):
    proj = DB['projects'].get(one(P, 'c'))
    cl_code = one(P, 'cl') or (proj['cl'] if proj else '')
    cl = DB['clients'].get(cl_code)
    if not cl:
        return {'r': 0}
    pid, now = new_parte_id(), dt.datetime.now()
    p = {'Id': int(pid), 'CustomerCode': cl_code, 'ProjectCode': one(P, 'c') if proj else '', 'ManagerCode': user['c'],
         'StatusCode': 'P', 'NoticeDate': '/Date(%d)/' % ms(now), 'NoticeTime': '/Date(%d)/' % ms(now),
         'NoticeDetails': one(P, 'detail'), 'Description': '', 'WorkDetails': '', 'Observations': '',
         'ObservationsTechnical': '', 'ContactPerson': cl['contact'], 'ContactVATNumber': cl['vat'], 'Teams': []}
    DB['partes'][pid] = {'t': 'P', 'tipo': 'Aviso', 'imp': '1', 'f': stamp(now), 'ff': None, 'fm': stamp(now),
                         'ml': cl['email'], 'dir': cl['dir'], 'phone': cl['phone'], 'p': p, 'srvs': [], 'mats': [],
                         'personal': [], 'plog': []}
    save()
    return ok(p=row(pid, DB['partes'][pid]))


def duplicarparte(h, P, user):
    info = jload(one(P, 'info'), {})
    ip = info.get('p') if isinstance(info, dict) else None
    src = DB['partes'].get(str(ip.get('Id')) if isinstance(ip, dict) else '')
    if not src:
        return {'r': 0}
    pid, now = new_parte_id(), dt.datetime.now()
    r = copy.deepcopy(src)
    r['p'].update({k: v for k, v in ip.items() if isinstance(v, (str, int, float, bool))})
    if isinstance(ip.get('Teams'), list):
        r['p']['Teams'] = ip['Teams']
    r['p'].update(Id=int(pid), StatusCode='P', NoticeDate='/Date(%d)/' % ms(now), NoticeTime='/Date(%d)/' % ms(now))
    r.update(f=stamp(now), ff=None, fm=stamp(now), plog=[], personal=[])
    for k in ('start', 'end', 'gps'):
        r.pop(k, None)
    DB['partes'][pid] = r
    save()
    return ok()


def reportmail(h, P, user):
    if '@' in one(P, 'to') and one(P, 'parte') in DB['partes']:
        DB['outbox'].append({'parte': one(P, 'parte'), 'to': one(P, 'to'), 'by': user['c'], 'at': stamp(), 'via': 'reportmail'})
        save()
    return ok()


def soporte(h, P, user):
    DB['support'].append({'user': user['c'], 'msg': one(P, 'msg'), 'at': stamp()})
    save()
    return ok()


def tecnicos(h, P, user):
    return empleados(h, P, user)


def estados(h, P, user):
    return ok(l=DB['states'])


def proyectosyclientes(h, P, user):
    return ok(l=[[{'c': c, 'n': v['n'], 'cl': v['cl']} for c, v in DB['projects'].items()],
                 [{'c': c, 'n': v['n']} for c, v in DB['clients'].items()]])


def filter_maquinas(h, P, user):
    ids = [i.strip() for i in one(P, 'ids').split(',')]
    return ok(l=[{'id': int(i), 'modelo': DB['machines'][i]['Modelo'], 'serie': DB['machines'][i]['NumSerie']}
                 for i in dict.fromkeys(ids) if i in DB['machines']])


def maquina_ficha(h, P, user):
    m = DB['machines'].get(one(P, 'maq').strip())
    if not m:
        return ok(l=[])
    keys = ('Nombre', 'Proyecto', 'Gama', 'Marca', 'Modelo', 'Referencia', 'NumSerie', 'FechaAntiguedad',
            'FechaFinGarantia', 'FechaAltaMto', 'FechaLimiteMto')
    full = machine_row(one(P, 'maq').strip(), m)
    return ok(l=[{k: full[k] for k in keys}])


def caracteristicas_maquina(h, P, user):
    mid = one(P, 'maq').strip()
    return ok(l=[{'id': str(c['id']), 'c': c['c'], 'v': c['v']} for c in DB['mchars'] if str(c['maq']) == mid])


def caracteristicas(h, P, user):
    return ok(l=DB['chardefs'])


def valid_char(P):
    return one(P, 'codmaquina') in DB['machines'] and any(c['c'] == one(P, 'codcaracteristica') for c in DB['chardefs'])


def add_caracteristica(h, P, user):
    if not valid_char(P):
        return {'r': 0}
    nid = max([c['id'] for c in DB['mchars']] + [0]) + 1
    DB['mchars'].append({'maq': int(one(P, 'codmaquina')), 'c': one(P, 'codcaracteristica'), 'v': one(P, 'valor'), 'id': nid})
    save()
    return ok()


def update_caracteristica(h, P, user):
    c = next((c for c in DB['mchars'] if str(c['id']) == one(P, 'id').strip()), None)
    if not c or not valid_char(P):
        return {'r': 0}
    c.update(maq=int(one(P, 'codmaquina')), c=one(P, 'codcaracteristica'), v=one(P, 'valor'))
    save()
    return ok()


def delete_caracteristica(h, P, user):
    before = len(DB['mchars'])
    DB['mchars'] = [c for c in DB['mchars'] if str(c['id']) != one(P, 'id').strip()]
    if len(DB['mchars']) == before:
        return {'r': 0}
    save()
    return ok()


def files_otros(h, P, user):
    pid = one(P, 'p').strip()
    links = sorted((k for k in DB['links'] if k['p'] == pid), key=lambda k: k['f'], reverse=True)
    return ok(l=[{'a': k['f'], 't': DB['files'][str(k['f'])]['name']} for k in links if str(k['f']) in DB['files']])


def send_file(fid, disposition=False):
    meta = DB['files'].get(str(fid).strip())
    if not meta or not os.path.exists(fpath(meta['id'])):
        return 404, 'text/plain', b'not found', {}
    with open(fpath(meta['id']), 'rb') as f:
        data = f.read()
    hdr = {'Content-Disposition': 'inline; filename="%s"' % meta['name'].replace('"', '')} if disposition else {}
    return 200, meta['mime'], data, hdr


def getfile(h, P, user):
    return send_file(one(P, 'id'))


def downloadfile(h, P, user):
    return send_file(one(P, 'id'), True)


def presupuestopdf(h, P, user):
    pid = one(P, 'parte').strip()
    r = DB['partes'].get(pid)
    if not r:
        return 404, 'text/plain', b'not found', {}
    p, lines = r['p'], []
    lines += ['PRESUPUESTO - PARTE %s' % pid, 'Fecha: %s' % r['f'].replace('T', ' '),
              'Cliente: %s' % DB['clients'].get(p.get('CustomerCode') or '', {}).get('n', ''),
              'Proyecto: %s' % DB['projects'].get(p.get('ProjectCode') or '', {}).get('n', ''),
              'Dirección: %s' % r['dir'], 'Aviso: %s' % p.get('NoticeDetails', ''),
              'Descripción: %s' % p.get('Description', ''), '', 'Servicios:']
    lines += ['   %s  %s  x %s' % (s['c'], s['n'], s['hs']) for s in r['srvs']] or ['   (ninguno)']
    lines += ['', 'Materiales:'] + (['   %s  %s  x %s' % (m['c'], m['n'], m['ca']) for m in r['mats']] or ['   (ninguno)'])
    return 200, 'application/pdf', pdf(lines), {'Content-Disposition': 'inline; filename="presupuesto_%s.pdf"' % pid}


def upload_bytes(h, P, user):
    try:
        chunk = bytes(json.loads(one(P, 'b')))
    except (ValueError, TypeError):
        return {'r': 0}
    key = one(P, 'k')
    if key:
        if key not in DB['uploads']:
            return {'r': 0}
    else:
        key = secrets.token_hex(12)
        DB['uploads'][key] = {'u': user['c'], 'at': stamp()}
        save()
    with open(os.path.join(DATA, 'uploads', key), 'ab') as f:
        f.write(chunk)
    return ok(i=key)


def register_table(h, P, user):
    key = one(P, 'k')
    buf = os.path.join(DATA, 'uploads', key)
    if not key or key not in DB['uploads'] or not os.path.exists(buf):
        return {'r': 0}
    with open(buf, 'rb') as f:
        data = f.read()
    fi = P.get('FileInfo', [{}])[0]
    fi = fi if isinstance(fi, dict) else {}
    fid = store_file(data, fi.get('Name') or one(P, 'Name') or 'file', sniff(data), label=one(P, 'Name'),
                     table=one(P, 'Table'), iddata=one(P, 'IdData'), internal_type=one(P, 'InternalType'),
                     date=fi.get('Date', ''), declared_length=fi.get('Length', ''), by=user['c'])
    os.remove(buf)
    del DB['uploads'][key]
    save()
    return ok(result={'Id': fid})


def addfile(h, P, user):
    pid, fid = one(P, 'IdParte').strip(), one(P, 'IdArchivo').strip()
    try:
        tipo = int(one(P, 'Tipo'))
    except ValueError:
        return {'r': 0}
    if pid not in DB['partes'] or fid not in DB['files']:
        return {'r': 0}
    if not any(k['p'] == pid and k['f'] == int(fid) for k in DB['links']):
        DB['links'].append({'p': pid, 'f': int(fid), 't': tipo})
        DB['partes'][pid]['fm'] = stamp()
        save()
    return ok()


# auth: 'open' = no token needed; 'tk' = token, error with m; 'quiet' = token, error without m
# (these may run outside an Activity in the app); 'query' = token, HTTP 403 when invalid.
ROUTES = {
    'login/movil': (login, 'open'),
    'preferences': (preferences, 'open'),
    'aliquo/colores_grados': (colores_grados, 'open'),
    'aliquo/getfile.php': (getfile, 'open'),
    'presupuestopdf': (presupuestopdf, 'open'),
    'downloadfile': (downloadfile, 'query'),
    'private/todos': (todos, 'tk'),
    'private/partescal': (todos, 'tk'),
    'private/histcliente': (histcliente, 'tk'),
    'private/histproyecto': (histproyecto, 'tk'),
    'private/histpartesmaqs': (histpartesmaqs, 'tk'),
    'private/histpersonal': (histpersonal, 'tk'),
    'private/maquinaria': (maquinaria, 'tk'),
    'private/empleados': (empleados, 'tk'),
    'private/servicios': (servicios, 'tk'),
    'private/smateriales': (smateriales, 'tk'),
    'private/serviciosparte': (fixed_rows('srvs'), 'tk'),
    'private/materialesparte': (fixed_rows('mats'), 'tk'),
    'private/parte': (parte, 'tk'),
    'private/updateparte': (updateparte, 'tk'),
    'private/addparte': (addparte, 'tk'),
    'private/duplicarparte': (duplicarparte, 'tk'),
    'private/reportmail': (reportmail, 'quiet'),
    'private/soporte': (soporte, 'tk'),
    'private/me': (me, 'tk'),
    'private/tecnicos': (tecnicos, 'tk'),
    'private/estados': (estados, 'tk'),
    'private/proyectosyclientes': (proyectosyclientes, 'tk'),
    'private/addfile': (addfile, 'quiet'),
    'aliquo/uploadBytes.php': (upload_bytes, 'quiet'),
    'aliquo/registerTable.php': (register_table, 'quiet'),
    'aliquo/aq_filter_maquinas': (filter_maquinas, 'tk'),
    'aliquo/aq_maquina_ficha': (maquina_ficha, 'tk'),
    'aliquo/aqtask_carateristicas_maquina': (caracteristicas_maquina, 'tk'),   # sic, as the app spells it
    'aliquo/aqtask_caracteristicas': (caracteristicas, 'tk'),
    'aliquo/aqtask_add_caracteristica_maquina': (add_caracteristica, 'tk'),
    'aliquo/aqtask_update_caracteristica_maquina': (update_caracteristica, 'tk'),
    'aliquo/aqtask_delete_caracteristica_maq': (delete_caracteristica, 'tk'),
    'aliquo/files_otros': (files_otros, 'tk'),
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        url = urlsplit(self.path)
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length).decode('utf-8', 'replace') if length else ''
        i = url.path.find('/api/')
        entry = ROUTES.get(url.path[i + 5:].rstrip('/')) if i >= 0 else None
        if not entry:
            return self.reply(404, 'text/plain', b'not found')
        fn, auth = entry
        self.prefix = url.path[:i]
        P = parse_params(url.query, body)
        with LOCK:
            user = None if auth == 'open' else who(P)
            if auth != 'open' and user is None:
                if auth == 'query':
                    return self.reply(403, 'text/plain', b'forbidden')
                res = {'r': -2} if auth == 'quiet' else {'r': -2, 'm': 'Sesión no válida'}
            else:
                res = fn(self, P, user)
        if isinstance(res, dict):
            self.reply(200, 'application/json; charset=utf-8', json.dumps(res, ensure_ascii=False).encode('utf-8'))
        else:
            self.reply(*res)

    do_POST = do_GET

    def reply(self, status, ctype, data, headers=None):
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--port', type=int, default=0)
    ap.add_argument('--data', required=True)
    args = ap.parse_args()
    load(os.path.abspath(args.data))
    srv = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print('listening 127.0.0.1:%d' % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    srv.server_close()
    sys.stdout.flush()


if __name__ == '__main__':
    main()
