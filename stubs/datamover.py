#!/usr/bin/env python3
"""Stand-in for a data mover's statistics service (statmonService) and its httpd, and for the
control station's task service, none of which can be had here.

It speaks the service's line protocol as the client code expects it: the `info` catalogue,
`list=3 <set>`, and `format=sar` monitoring (a titles line, then `count` samples every
`interval` seconds). Every value comes from counters that grow with time since the start.

The service of mover slot N listens on 127.0.0.1 while $NAS_DB/server/slot_N/statmon says it
runs, on the port named there; bin/.server_config of the NAS_DB stand-in keeps that file, and
the time a control group's counters were last reset.

The mover's httpd (the port of the `httpd` line of the slot's eof file) answers GetHosts with
the host names of stubs/hosts; the task service (the port of $NAS_DB/site/task_mgr.cfg) looks up
user and group names of ids in this machine's user and group databases.

Usage: datamover.py NAS_DB [SLOT ...]      (default slot: 2)
"""
import grp
import ipaddress
import os
import pwd
import re
import socket
import sys
import threading
import time
from xml.etree import ElementTree

DEFAULT_INTERVAL = 15
VISIBILITY = {'product': 'p', 'support': 'ps', 'eng': 'pse'}


class Col:
    """A value: its field name, type letters, width, title, factor and rate (per second for a
    counter, the mean for a fact), or for a computed value its operation and member fields."""

    def __init__(self, field, typ, title, factor=1, rate=0, width=10, vis='p', op=None, members=(), share=None):
        self.field, self.typ, self.title, self.factor = field, typ, title, factor
        self.rate, self.width, self.vis, self.op, self.members = rate, width, vis, op, members
        self.share = share  # a percentage of the calls: of its own table's rows, or of all these tables

    def kind(self):
        return 'computed' if self.op else ('cntr' if 'c' in self.typ else 'fact')

    def spec(self):
        return '[ %s %d "%s" %s ]' % (self.typ, self.width, self.title, self.factor)


def counter(rate, ms, scale=1):
    """A counter's value ms milliseconds after it started counting at rate (times scale) a second."""
    return rate * scale * ms // 1000


class Single:
    def __init__(self, path, desc, col):
        self.path, self.desc, self.col = path, desc, col


class Table:
    """A set: a key column and value columns, one row a key; row i counts (i+1) times as fast."""

    def __init__(self, path, desc, key, rows, cols, vis='p', late=()):
        self.path, self.desc, self.key, self.rows, self.cols, self.vis = path, desc, key, rows, cols, vis
        self.late = late  # rows first sent in the third sample of a request, as a newly used operation


def single(path, desc, typ, title, factor=1, rate=0, width=10, vis='p', op=None, members=()):
    return Single(path, desc, Col(path.split('.')[-1], typ, title, factor, rate, width, vis, op, members))


def avg_size(field, title, bytes_field, ops_field):
    return Col(field, 'c_div', title, 1024, op='c_div', members=(bytes_field, ops_field))


STATS = [
    single('kernel.cpu.utilization.cpuUtil', 'CPU utilization in percent', 'f', 'CPU Util %', rate=30, width=6),
    single('kernel.cpu.utilization.cpuIdle', 'CPU idle time in percent', 'f', 'CPU Idle %', rate=70, vis='s'),
    single('kernel.memory.bufferCache.hitRatio', 'Buffer cache hit ratio in percent', 'f', 'Buffer Cache Hit %', rate=95),
    single('kernel.interrupts', 'Interrupts taken', 'c16', 'Interrupts', 1, 30000),
    single('kernel.memory.freeBytes', 'Free memory', 'f', 'Free KiB', 1024, rate=524288000, vis='e'),
    single('net.basic.inBytes', 'Bytes received by all network devices', 'c64', 'Net In KiB', 1024, 1024000),
    single('net.basic.outBytes', 'Bytes sent by all network devices', 'c64', 'Net Out KiB', 1024, 512000),
    Table('net.device', 'Per network device statistics', Col('device', 's', 'Device', 0, width=12),
          ['cge0', 'cge1', 'fxg0'],
          [Col('pktsIn', 'c64', 'Pkts In', 1, 100), Col('errorsInput', 'ec64', 'Errs In', 1, 10),
           Col('bytesIn', 'c64', 'In KiB', 1024, 102400), Col('pktsOut', 'c64', 'Pkts Out', 1, 50),
           Col('errorsOutput', 'ec64', 'Errs Out', 1, 5), Col('bytesOut', 'c64', 'Out KiB', 1024, 51200)]),
    single('store.readBytes', 'Bytes read from all disk volumes', 'c64', 'Dsk Read KiB', 1024, 2048000),
    single('store.writeBytes', 'Bytes written to all disk volumes', 'c64', 'Dsk Write KiB', 1024, 1024000),
    Table('store.diskVolume', 'Per disk volume statistics', Col('diskVolume', 's', 'dVol', 0, width=12),
          ['101', '102', '103'],
          [Col('currentQueueDepth', 'f', 'Queue Depth', 1, 2), Col('reads', 'c32', 'Read Ops', 1, 100),
           Col('readBytes', 'c64', 'Read KiB', 1024, 409600),
           avg_size('readSizeAvg', 'Avg Read Size KiB', 'readBytes', 'reads'),
           Col('writes', 'c32', 'Write Ops', 1, 50), Col('writeBytes', 'c64', 'Write KiB', 1024, 409600),
           avg_size('writeSizeAvg', 'Avg Write Size KiB', 'writeBytes', 'writes'),
           Col('util', 'f', 'Util %', 1, 20)]),
    Table('store.logicalVolume.metaVolume', 'Per meta volume statistics', Col('metaVolume', 's', 'MetaVol', 0, width=12),
          ['201', '202'],
          [Col('readRequests', 'c32', 'Read Requests', 1, 80), Col('readBytes', 'c64', 'Read KiB', 1024, 327680),
           avg_size('readSizeAvg', 'Avg Read Size KiB', 'readBytes', 'readRequests'),
           Col('reads', 'c32', 'Read Ops', 1, 40), Col('readPct', 'f', 'Read %', 1, 60),
           Col('writeRequests', 'c32', 'Write Requests', 1, 40), Col('writeBytes', 'c64', 'Write KiB', 1024, 327680),
           avg_size('writeSizeAvg', 'Avg Write Size KiB', 'writeBytes', 'writeRequests'),
           Col('writes', 'c32', 'Write Ops', 1, 20), Col('writesPct', 'f', 'Write %', 1, 40)]),
    single('cifs.global.basic.totalCalls', 'CIFS operations', 'c32', 'CIFS Total Ops', 1, 300),
    single('cifs.global.basic.reads', 'CIFS read operations', 'c32', 'CIFS Read Ops', 1, 100),
    single('cifs.global.basic.readBytes', 'Bytes read by CIFS', 'c64', 'CIFS Read KiB', 1024, 409600),
    single('cifs.global.basic.readAvgSize', 'Average CIFS read size', 'c_div', 'CIFS Avg Size Read KiB', 1024,
           op='c_div', members=('readBytes', 'reads')),
    single('cifs.global.basic.writes', 'CIFS write operations', 'c32', 'CIFS Write Ops', 1, 50),
    single('cifs.global.basic.writeBytes', 'Bytes written by CIFS', 'c64', 'CIFS Write KiB', 1024, 102400),
    single('cifs.global.basic.writeAvgSize', 'Average CIFS write size', 'c_div', 'CIFS Avg Size Write KiB', 1024,
           op='c_div', members=('writeBytes', 'writes')),
    single('cifs.global.usage.currentConnections', 'CIFS connections', 'f', 'CIFS Share Connections', rate=12),
    single('cifs.global.usage.currentOpenFiles', 'CIFS open files', 'f', 'CIFS Open Files', rate=40),
    Table('cifs.smb1.op', 'SMB1 operations', Col('op', 's', 'SMB1 Operation', 0, width=20),
          ['Close', 'ReadX', 'WriteX'],
          [Col('calls', 'c32', 'Calls', 1, 30), Col('minTime', 'f', 'Min uSec', 1, 10),
           Col('maxTime', 'f', 'Max uSec', 1, 900), Col('avgCall', 'f', 'Avg uSec/Call', 1, 100)]),
    Table('cifs.smb2.op', 'SMB2 operations', Col('op', 's', 'SMB2 Operation', 0, width=20),
          ['Close', 'Read', 'Write', 'Lock'],
          [Col('calls', 'c32', 'Calls', 1, 40), Col('minTime', 'f', 'Min uSec', 1, 8),
           Col('maxTime', 'f', 'Max uSec', 1, 700), Col('avgCall', 'f', 'Avg uSec/Call', 1, 80)], late=['Lock']),
    single('fs.dnlc.hitRatio', 'Directory name lookup cache hit ratio', 'f', 'DNLC Hit %', rate=90),
    single('fs.ofCache.hitRatio', 'Open file cache hit ratio', 'f', 'OF Cache Hit %', rate=85),
    single('nfs.totalCalls', 'NFS operations', 'c32', 'NFS Total Ops', 1, 500),
    single('nfs.basic.reads', 'NFS read operations', 'c32', 'NFS Read Ops', 1, 200),
    single('nfs.basic.readBytes', 'Bytes read by NFS', 'c64', 'NFS Read KiB', 1024, 819200),
    single('nfs.basic.readAvgSize', 'Average NFS read size', 'c_div', 'NFS Avg Size Read KiB', 1024,
           op='c_div', members=('readBytes', 'reads')),
    single('nfs.basic.writes', 'NFS write operations', 'c32', 'NFS Write Ops', 1, 100),
    single('nfs.basic.getattrs', 'NFS getattr operations', 'c32', 'NFS Getattr Ops', 1, 50),
    single('nfs.basic.avgOps', 'Average of NFS read, write and getattr operations', 'c_avg', 'NFS Avg Ops', 1,
           op='c_avg', members=('reads', 'writes', 'getattrs')),
    single('nfs.basic.writeBytes', 'Bytes written by NFS', 'c64', 'NFS Write KiB', 1024, 819200),
    single('nfs.basic.writeAvgSize', 'Average NFS write size', 'c_div', 'NFS Avg Size Write KiB', 1024,
           op='c_div', members=('writeBytes', 'writes')),
    single('nfs.currentThreads', 'NFS threads in use', 'f', 'NFS Active Threads', rate=8),
    Table('nfs.client', 'Per NFS client statistics', Col('client', 's', 'Client', 0, width=16),
          ['127.0.0.11', '127.0.0.12'],
          [Col('totalCalls', 'c32', 'NFS Ops', 1, 40), Col('readBytes', 'c64', 'NFS Read KiB', 1024, 102400)]),
    Table('nfs.user', 'Per NFS user statistics', Col('user', 's', 'User', 0, width=16), ['0', '1', '424242'],
          [Col('totalCalls', 'c32', 'NFS Ops', 1, 30), Col('readBytes', 'c64', 'NFS Read KiB', 1024, 51200)]),
    Table('nfs.group', 'Per NFS group statistics', Col('group', 's', 'Group', 0, width=16), ['0', '4'],
          [Col('totalCalls', 'c32', 'NFS Ops', 1, 20), Col('readBytes', 'c64', 'NFS Read KiB', 1024, 40960)]),
    Table('cifs.client', 'Per CIFS client statistics', Col('client', 's', 'Client', 0, width=16),
          ['127.0.0.21', '127.0.0.22'],
          [Col('totalCalls', 'c32', 'CIFS Ops', 1, 60), Col('readBytes', 'c64', 'CIFS Read KiB', 1024, 204800)]),
] + [Table('nfs.v%d.op' % v, 'NFS v%d operations' % v, Col('op', 's', 'NFS Op', 0, width=20),
           ['v%d%s' % (v, op) for op in ('Getattr', 'Lookup', 'Read', 'Write')],
           [Col('calls', 'c32', 'Calls', 1, 10 * v), Col('failures', 'ec32', 'Failures', 1, v),
            Col('avgTime', 'f', 'Avg uSec/Call', 1, 50 * v), Col('opPct', 'f', 'Op %', share='own'),
            Col('allRevsOpPct', 'f', 'All Op %', share='all'), Col('maxTime', 'f', 'Max uSec/Call', 1, 90 * v)])
     for v in (2, 3, 4)]


def visible(vis, level):
    return vis in VISIBILITY.get(level, 'p')


def catalogue(level):
    """The `info` reply: each family, set and statistic, parents before their descendants."""
    lines, seen = ['statmon info'], set()
    for s in STATS:
        if not visible(s.col.vis if isinstance(s, Single) else s.vis, level):
            continue
        parts = s.path.split('.')
        for i in range(1, len(parts)):
            family = '.'.join(parts[:i])
            if family not in seen:
                seen.add(family)
                lines.append('%s,p,family,0,"%s statistics"' % (family, family))
        if isinstance(s, Single):
            lines.append(info_line(s.path, s.col, s.desc))
        else:
            lines.append('%s,%s,set,0,"%s"' % (s.path, s.vis, s.desc))
            lines.extend(info_line(s.path + '.*.' + c.field, c, c.title) for c in s.cols if visible(c.vis, level))
            lines.extend('%s.%s,%s,setElement,0,"%s %s"' % (s.path, r.replace('.', '\\.'), s.vis, s.key.title, r)
                         for r in s.rows)
    return lines


def info_line(path, col, desc):
    """A statistic's line; a comma inside its description is escaped, as a dot inside an element
    name is (a set's element lines)."""
    line = '%s,%s,%s,0,"%s"' % (path, col.vis[0], col.kind(), desc.replace(',', '\\,'))
    return line + ',,%s,%s' % (col.op, ','.join(col.members)) if col.op else line


def find(name, level):
    """What a monitored name stands for: (stat, row or None, column or None), or None."""
    low = name.lower()
    for s in STATS:
        if isinstance(s, Single):
            if s.path.lower() == low and visible(s.col.vis, level):
                return s, None, None
            continue
        if not visible(s.vis, level):
            continue
        if low == s.path.lower():
            return s, None, None
        if low.startswith(s.path.lower() + '.'):
            rest = name[len(s.path) + 1:].replace('\\.', '.')  # dots in an element name may come escaped
            rows = [r for r in s.rows + ['*'] if (rest.lower() + '.').startswith(r.lower() + '.')]
            field = rest[len(rows[0]) + 1:] if rows else ''
            cols = [c for c in s.cols if c.field.lower() == field.lower() and visible(c.vis, level)]
            if rows and (not field or cols):
                return s, rows[0], cols[0] if cols else None
    return None


def titles(item):
    s, row, col = item
    if isinstance(s, Single):
        return col_titles(s.col, s)
    if col is not None and row != '*':
        return col_titles(col, s)
    cols = [col] if col is not None else s.cols
    return '[ ' + s.key.spec() + ' ' + ' '.join(col_titles(c, s) for c in cols) + ' ]'


def col_titles(col, s):
    if not col.op:
        return col.spec()
    return '[ [ ' + col.spec() + ' ' + ' '.join(m.spec() for m in members(col, s)) + ' ] ]'


def members(col, s):
    """The values a computed value is made of: columns of its table, or statistics of its family."""
    if isinstance(s, Table):
        return [c for f in col.members for c in s.cols if c.field == f]
    family = s.path.rsplit('.', 1)[0]
    return [x.col for f in col.members for x in STATS if isinstance(x, Single) and x.path == family + '.' + f]


def value(col, ms, scale, s):
    """A value of a column of s ms milliseconds after the start: a counter grows at its rate, a
    fact moves a little around its mean, a percentage is a row's share of the calls."""
    if col.op:
        return '[ ' + ' '.join(value(c, ms, scale, s) for c in members(col, s)) + ' ]'
    if col.share:
        tables = [s] if col.share == 'own' else [t for t in STATS if t.path.startswith('nfs.v')]
        total = sum(t.cols[0].rate * (i + 1) for t in tables for i in range(len(t.rows)))
        return str(round(100.0 * s.cols[0].rate * scale / total))
    if 'c' in col.typ:  # a counter wraps at its width, as the mover's do
        return str(counter(col.rate, ms, scale) % 2 ** (16 if '16' in col.typ else 32 if '32' in col.typ else 64))
    return str(col.rate * scale + (ms // 1000) % 5)


def sample(item, ms, k):
    """The k-th sample of an item, ms milliseconds after its counters started."""
    s, row, col = item
    if isinstance(s, Single):
        return value(s.col, ms, 1, s)
    rows = [r for r in s.rows if k >= 2 or r not in s.late] if row in (None, '*') else [row]
    if col is not None and row != '*':
        return value(col, ms, s.rows.index(row) + 1, s)
    cols = [col] if col is not None else s.cols
    return '[ ' + ' '.join('[ "%s" %s ]' % (r, ' '.join(value(c, ms, s.rows.index(r) + 1, s) for c in cols))
                           for r in rows) + ' ]'


def listen(port, handler):
    """Serves port on 127.0.0.1 with handler(conn), one thread a connection; while another
    process holds the port, tries again every second."""
    while True:
        try:
            listener = socket.socket()
            listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
            listener.bind(('127.0.0.1', port))
            listener.listen(16)
            break
        except OSError:
            listener.close()
            time.sleep(1)
    accept(listener, handler)


def accept(listener, handler):
    while True:
        try:
            conn, _ = listener.accept()
        except OSError:
            return
        threading.Thread(target=handler, args=(conn,), daemon=True).start()


def host_name(address):
    """The host name of an address in stubs/hosts, else the address itself."""
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'hosts')) as f:
        for line in f:
            words = line.split('#')[0].split()
            if len(words) > 1 and words[0] == address:
                return words[1]
    return address


def httpd(conn):
    """The mover's httpd, as far as it answers GetHosts: a host name for each address."""
    with conn, conn.makefile('rw', newline='\n') as f:
        length = 0
        for line in f:
            if not line.strip():
                break
            if line.lower().startswith('content-length:'):
                length = int(line.split(':')[1])
        request = ElementTree.fromstring(f.read(length))
        addresses = [e.get('ADDR') for e in request.iter('IPADDR')]
        invalid = [a for a in addresses if not valid_address(a)]
        lines = ['<?xml version="1.0" encoding="UTF-8"?>', '<MAC_RESPONSE ID="%s">' % request.get('ID')]
        if invalid:
            lines.append('<MAC_COMMAND_RESULT ID="1" ERROR_CODE="8" MESSAGE="Invalid IP address - %s"/>' % invalid[0])
        else:
            lines.append('<MAC_COMMAND_RESULT ID="1" ERROR_CODE="0"/>')
            lines.append(' <IPADDRLIST COUNT="%d">' % len(addresses))
            lines.extend('  <IPADDR ADDR="%s" HOSTNAME="%s"/>' % (a, host_name(a)) for a in addresses)
            lines.append(' </IPADDRLIST>')
        body = '\n'.join(lines + ['</MAC_RESPONSE>']) + '\n'
        f.write('HTTP/1.1 200 OK\nContent-Type: text/xml\nContent-Length: %d\n\n%s' % (len(body), body))


def valid_address(a):
    try:
        ipaddress.ip_address(a)
        return True
    except ValueError:
        return False


def task_service(conn):
    """The control station's task service, as far as it looks up user and group names of ids."""
    with conn, conn.makefile('rw') as f:
        request = ElementTree.fromstring(f.read())
        lookups = [e for e in request.iter() if e.tag.endswith('NameLookups')][0]
        names = []
        for key in lookups.get('keys').split(','):
            try:
                if lookups.get('type') == 'uid':
                    names.append((key, pwd.getpwuid(int(key)).pw_name))
                else:
                    names.append((key, grp.getgrgid(int(key)).gr_name))
            except (KeyError, ValueError):
                pass
        f.write('<?xml version="1.0" encoding="UTF-8"?>\n<APLTask complete="true" failed="false">\n'
                '<Status id="35165437953"/>\n<List>\n'
                + ''.join('<NameLookup key="%s" value="%s"/>\n' % n for n in names) + '</List>\n</APLTask>\n')


class Service:
    """One mover's statistics service, listening while its state file says it runs."""

    def __init__(self, nas_db, slot):
        self.state_file = os.path.join(nas_db, 'server', 'slot_%s' % slot, 'statmon')
        self.start_ms = int(time.time()) * 1000
        self.listener, self.port = None, None

    def state(self):
        try:
            with open(self.state_file) as f:
                return dict(re.findall(r'(\w+)=(\S*)', f.read()))
        except IOError:
            return {}

    def origin(self, stat):
        """When the counters of a statistic's control group (its first path word) last started."""
        return max(self.start_ms, int(self.state().get('reset_' + stat.path.split('.')[0], 0)))

    def run(self):
        while True:
            st = self.state()
            port = int(st['port']) if st.get('running') == 'yes' else None
            if port != self.port:
                if self.listener:
                    self.listener.shutdown(socket.SHUT_RDWR)  # ends the accept thread's wait
                    self.listener.close()
                    self.listener = None
                if port:
                    self.listener = socket.socket()
                    self.listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
                    try:
                        self.listener.bind(('127.0.0.1', port))
                    except OSError:  # another process holds the port: try again
                        self.listener.close()
                        self.listener, port = None, None
                    else:
                        self.listener.listen(16)
                        threading.Thread(target=accept, args=(self.listener, self.serve), daemon=True).start()
                self.port = port
            time.sleep(0.2)

    def serve(self, conn):
        try:
            with conn, conn.makefile('rw', newline='\n') as f:
                request = f.readline().split()
                for line in self.answer(request):
                    f.write(line + '\n')
                    f.flush()
        except OSError:
            pass

    def answer(self, words):
        opts = dict(w.split('=', 1) for w in words if '=' in w)
        names = [w for w in words if '=' not in w]
        level = opts.get('visibility', 'product')
        if 'format' in opts:
            return self.monitor(opts, names, level)
        if 'list' in opts:
            return self.list_fields(names, level)
        if names == ['info']:
            return catalogue(level)
        return ['ERROR: unknown request: %s' % ' '.join(words)]

    def list_fields(self, names, level):
        item = find(names[0], level) if names else None
        if item is None:
            return ["ERROR: unknown stat: '%s'" % (names[0] if names else '')]
        s, row, col = item
        if not isinstance(s, Table):
            return ["ERROR: Incomplete stat: '%s'" % names[0]]
        if col is not None:
            return ['%s - %s' % (col.field, col.title)]
        if row not in (None, '*'):
            return ['%s - An element' % row]
        return ['%s - %s' % (s.key.field, s.key.title)] + ['    %s - %s' % (c.field, c.title) for c in s.cols]

    def monitor(self, opts, names, level):
        items = []
        for n in names:
            item = find(n, level)
            if item is None:
                yield "ERROR: unknown stat: '%s'" % n
                return
            items.append(item)
        interval = int(opts.get('interval', DEFAULT_INTERVAL))
        count = opts.get('count', '-')
        yield 'v5 ' + ' '.join(titles(i) for i in items)
        ts = int(time.time() * 1000)
        k = 0
        while count == '-' or k < int(count):
            due = ts + k * interval * 1000
            time.sleep(max(0, due - time.time() * 1000) / 1000.0)
            yield '%d %s' % (due, ' '.join(sample(i, due - self.origin(i[0]), k) for i in items))
            k += 1


def main():
    nas_db, slots = sys.argv[1], sys.argv[2:] or ['2']
    for slot in slots:
        threading.Thread(target=Service(nas_db, slot).run, daemon=True).start()
        with open(os.path.join(nas_db, 'server', 'slot_%s' % slot, 'eof')) as f:
            for port in re.findall(r'^httpd.*?port=(\d+)', f.read(), re.M):
                threading.Thread(target=listen, args=(int(port), httpd), daemon=True).start()
    with open(os.path.join(nas_db, 'site', 'task_mgr.cfg')) as f:
        for port in re.findall(r'^port=(\d+)', f.read(), re.M):
            threading.Thread(target=listen, args=(int(port), task_service), daemon=True).start()
    while True:
        time.sleep(3600)


if __name__ == '__main__':
    main()
