#!/usr/bin/env python3
"""Stand-in for the hosts that the launcher talks to, none of which can be reached here: the pack's
update server (/pack/, /forge/ and /offline/ manifests and files) and sign-in server (POST
/auth/register and /auth/login, accounts kept in memory) over plain HTTP, and, as the HTTPS proxy,
Mojang's, NeoForge's and Forge's download hosts and the NeoForge relay. What it serves is the
stand-in game and loader installers built from Game.java and Installer.java beside it.

Usage: python3 stubs/hosts.py [PORT]; then java @target/stubs/java.options -jar target/launcher.jar ..."""
import hashlib, http.server, io, json, os, secrets, shutil, ssl, subprocess, sys, time, uuid, zipfile

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8470
HERE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(os.path.dirname(HERE), 'target')
OUT = os.path.join(TARGET, 'stubs')
MC, NEOFORGE, FORGE = '1.21.1', '21.1.300', '52.0.1'
META, DATA, LIBRARIES, ASSETS = ('piston-meta.mojang.com', 'piston-data.mojang.com',
                                 'libraries.minecraft.net', 'resources.download.minecraft.net')
NEOFORGED, FORGE_MAVEN, RELAY, RELAY_PATH = ('maven.neoforged.net', 'maven.minecraftforge.net',
                                             'relay.stub.invalid', '/pack/bootstrap/neoforge/')
HOSTS = (META, DATA, LIBRARIES, ASSETS, NEOFORGED, FORGE_MAVEN, RELAY)
FILES = {}     # (host, path) -> bytes; host '' is the plain HTTP update server
ACCOUNTS = {}  # login in lower case -> account


def serve(host, path, data):
    data = data if isinstance(data, bytes) else json.dumps(data, indent=1).encode()
    FILES[(host, path)] = data
    listing = {'sha1': hashlib.sha1(data).hexdigest(), 'size': len(data)}
    return {'url': f'https://{host}{path}', **listing} if host else listing


def stored(host, name, data):
    """Content-addressed, as Mojang's hosts keep it."""
    data = data if isinstance(data, bytes) else json.dumps(data, indent=1).encode()
    return serve(host, f'/v1/packages/{hashlib.sha1(data).hexdigest()}/{name}', data)


def jar(entries):
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, 'w') as z:
        for name, data in entries.items():
            z.writestr(name, data)
    return buffer.getvalue()


def library(host, coordinate, only_os=None):
    group, name, version = coordinate.split(':')
    path = f"{group.replace('.', '/')}/{name}/{version}/{name}-{version}.jar"
    prefix = '/releases/' if host == NEOFORGED else '/'
    artifact = {'path': path, **serve(host, prefix + path, jar({'stub.txt': coordinate}))}
    entry = {'name': coordinate, 'downloads': {'artifact': artifact}}
    return {**entry, 'rules': [{'action': 'allow', 'os': {'name': only_os}}]} if only_os else entry


def installer(host, path, profile_libraries, version, installer_class):
    data = jar({'META-INF/MANIFEST.MF': 'Manifest-Version: 1.0\r\nMain-Class: Installer\r\n\r\n',
                'Installer.class': installer_class, 'version.json': json.dumps(version, indent=1),
                'install_profile.json': json.dumps({'version': version['id'], 'libraries': profile_libraries})})
    serve(host, path + '.sha1', serve(host, path, data)['sha1'].encode())


def content(game_class, installer_class):
    index = {'objects': {}}
    for name, data in (('minecraft/lang/en_us.json', b'{"stub": "Stand-in"}'), ('icons/icon_16x16.png', b'stand-in icon')):
        digest = hashlib.sha1(data).hexdigest()
        index['objects'][name] = {'hash': digest, 'size': serve(ASSETS, f'/{digest[:2]}/{digest}', data)['size']}
    quick_play = {'rules': [{'action': 'allow', 'features': {'is_quick_play_multiplayer': True}}],
                  'value': ['--quickPlayMultiplayer', '${quickPlayMultiplayer}']}
    version = {
        'id': MC, 'type': 'release', 'mainClass': 'net.minecraft.client.main.Main',
        'javaVersion': {'component': 'java-runtime-delta', 'majorVersion': 17}, 'assets': '17',
        'assetIndex': {'id': '17', **stored(META, '17.json', index)},
        'downloads': {'client': stored(DATA, 'client.jar', jar({'Game.class': game_class}))},
        'libraries': [library(LIBRARIES, 'org.example:stub-vanilla:1.0'),
                      library(LIBRARIES, 'org.example:stub-macos:1.0', 'osx')],
        'arguments': {
            'game': ['--username', '${auth_player_name}', '--version', '${version_name}',
                     '--gameDir', '${game_directory}', '--assetsDir', '${assets_root}',
                     '--assetIndex', '${assets_index_name}', '--uuid', '${auth_uuid}', quick_play],
            'jvm': [{'rules': [{'action': 'allow', 'os': {'name': 'osx'}}], 'value': ['-XstartOnFirstThread']},
                    '-Djava.library.path=${natives_directory}', '-Dminecraft.launcher.brand=${launcher_name}',
                    '-Dminecraft.launcher.version=${launcher_version}', '-cp', '${classpath}']}}
    serve(META, '/mc/game/version_manifest_v2.json', {'latest': {'release': MC}, 'versions': [
        {'id': MC, 'type': 'release', **stored(META, f'{MC}.json', version)}]})

    neoforge = {'id': f'neoforge-{NEOFORGE}', 'inheritsFrom': MC, 'type': 'release', 'mainClass': 'Game',
                'libraries': [library(NEOFORGED, f'net.neoforged:stub-loader:{NEOFORGE}')],
                'arguments': {'game': ['--fml.neoForgeVersion', NEOFORGE],
                              'jvm': ['-DlibraryDirectory=${library_directory}', '-Dstub.separator=${classpath_separator}']}}
    installer(NEOFORGED, f'/releases/net/neoforged/neoforge/{NEOFORGE}/neoforge-{NEOFORGE}-installer.jar',
              [library(NEOFORGED, 'net.neoforged:stub-installertools:1.0'), library(LIBRARIES, 'org.example:stub-shared:1.0')],
              neoforge, installer_class)
    forge = {'id': f'{MC}-forge-{FORGE}', 'inheritsFrom': MC, 'type': 'release', 'mainClass': 'Game', 'libraries': [],
             'arguments': {'game': ['--launchTarget', 'forgeclient', '--fml.forgeVersion', FORGE], 'jvm': []}}
    installer(FORGE_MAVEN, f'/net/minecraftforge/forge/{MC}-{FORGE}/forge-{MC}-{FORGE}-installer.jar', [], forge, installer_class)

    for pack, loader in (('pack', {'neoforge': NEOFORGE, 'server': 'Play.Stub.Test:25565'}),
                         ('forge', {'forge': FORGE, 'server': 'Play.Stub.Test:25565'}),
                         ('offline', {'neoforge': NEOFORGE})):
        files = [{'path': path, **serve('', f'/{pack}/{path}', data)} for path, data in (
            ('mods/emosayaa-auth-1.0.0.jar', jar({'stub.txt': 'stand-in auth mod'})), ('config/pack.txt', f'{pack}\n'.encode()))]
        serve('', f'/{pack}/manifest.json', {'minecraft': MC, **loader, 'memory': {'mb': 3072}, 'files': files})


def auth(action, body):
    login, password = str(body.get('login', '')), str(body.get('password', ''))
    account = ACCOUNTS.get(login.lower())
    if action == 'register':
        if account:
            return {'error': 'Этот логин уже занят.'}
        account = ACCOUNTS[login.lower()] = {'username': login, 'password': password, 'uuid': str(uuid.uuid4())}
    elif not account or not secrets.compare_digest(account['password'], password):
        return {'error': 'Неверный логин или пароль.'}
    now = int(time.time())
    return {'username': account['username'], 'uuid': account['uuid'], 'ticket': secrets.token_hex(16),
            'expiresAt': now + 300, 'sessionToken': secrets.token_hex(24), 'sessionExpiresAt': now + 3600}


class Hosts(http.server.BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def reply(self, code, data, kind='application/octet-stream'):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def host(self):
        """The proxied host inside a CONNECT tunnel; '' for the plain update and sign-in server."""
        return self.headers.get('Host', '').rsplit(':', 1)[0] if isinstance(self.connection, ssl.SSLSocket) else ''

    def do_CONNECT(self):
        if self.path.rsplit(':', 1)[0] not in HOSTS:
            return self.reply(404, b'')
        self.send_response(200)
        self.end_headers()
        Hosts(CONTEXT.wrap_socket(self.connection, server_side=True), self.client_address, self.server)
        self.close_connection = True

    def do_GET(self):
        host, path = self.host(), self.path.split('?')[0]
        if host == RELAY and path.startswith(RELAY_PATH):
            host, path = NEOFORGED, '/releases/' + path[len(RELAY_PATH):]
        data = FILES.get((host, path))
        self.reply(200, data) if data is not None else self.reply(404, b'not found')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if self.host() or self.path not in ('/auth/register', '/auth/login'):
            return self.reply(404, b'not found')
        self.reply(200, json.dumps(auth(self.path[len('/auth/'):], json.loads(body or b'{}'))).encode(), 'application/json')


def build():
    """Builds the stand-in jars, a certificate for HOSTS with its truststore, and java.options."""
    shutil.rmtree(OUT, ignore_errors=True)
    os.makedirs(OUT)
    subprocess.run(['javac', '-d', OUT, os.path.join(HERE, 'Game.java'), os.path.join(HERE, 'Installer.java')], check=True)
    key, cert, store = (os.path.join(OUT, name) for name in ('key.pem', 'cert.pem', 'truststore.p12'))
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', key, '-out', cert,
                    '-days', '30', '-subj', '/CN=stand-in hosts',
                    '-addext', 'subjectAltName=' + ','.join('DNS:' + host for host in HOSTS)], check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stubs', '-file', cert, '-keystore', store,
                    '-storetype', 'PKCS12', '-storepass', 'changeit'], check=True, capture_output=True)
    options = {'https.proxyHost': '127.0.0.1', 'https.proxyPort': PORT, 'javax.net.ssl.trustStore': store,
               'javax.net.ssl.trustStorePassword': 'changeit',
               'launcher.packUrl': f'http://127.0.0.1:{PORT}/pack/manifest.json',
               'launcher.authUrl': f'http://127.0.0.1:{PORT}/auth',
               'launcher.neoforgeRelay': f'https://{RELAY}{RELAY_PATH}', 'user.home': os.path.join(TARGET, 'home')}
    with open(os.path.join(OUT, 'java.options'), 'w') as f:
        f.writelines(f'"-D{name}={value}"\n' for name, value in options.items())
    classes = []
    for name in ('Game.class', 'Installer.class'):
        with open(os.path.join(OUT, name), 'rb') as f:
            classes.append(f.read())
    content(*classes)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


if __name__ == '__main__':
    CONTEXT = build()
    print(f'Stand-in hosts on 127.0.0.1:{PORT}; options for the launcher: target/stubs/java.options', flush=True)
    http.server.ThreadingHTTPServer(('127.0.0.1', PORT), Hosts).serve_forever()
