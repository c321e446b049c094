-- Push server for the taxi backend stand-in: Debian's prosody, started by TaxiBackend with this
-- file. Plain-text logins on 127.0.0.1:5222, in-band registration, no TLS, no server-to-server.
run_as_root = true
daemonize = false
data_path = "/tmp/taxibackend-prosody"
pidfile = "/tmp/taxibackend-prosody/prosody.pid"
certificates = "/tmp/taxibackend-prosody"
log = { info = "/tmp/taxibackend-prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
registration_whitelist = { "127.0.0.1" }
min_seconds_between_registrations = 0
authentication = "internal_plain"
modules_enabled = { "roster", "saslauth", "disco", "ping", "register", "offline" }
modules_disabled = { "s2s", "tls" }

VirtualHost "localhost"
