#!/usr/bin/env bash
# Stand-in for the USB token: makes a fresh SoftHSM2 token (user PIN 123456) for stubs/pkcs11.cfg,
# holding two RSA key pairs with self-signed certificates, "signer" (valid) and "old-signer"
# (expired), and an EC key pair, "ec-signer", whose certificate "signer" issues.
set -euo pipefail
cd "$(dirname "$0")/.."
label=usb-token pin=123456
softhsm2-util --delete-token --token "$label" >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label "$label" --pin "$pin" --so-pin 12345678 >/dev/null
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
keytool -genkeypair -keystore "$tmp/keys.p12" -storetype PKCS12 -storepass "$pin" -alias signer \
   -keyalg RSA -keysize 2048 -dname "CN=Signer, O=Security" -validity 3650
keytool -genkeypair -keystore "$tmp/keys.p12" -storetype PKCS12 -storepass "$pin" -alias old-signer \
   -keyalg RSA -keysize 2048 -dname "CN=Old Signer, O=Security" -startdate -3y -validity 365
keytool -genkeypair -keystore "$tmp/keys.p12" -storetype PKCS12 -storepass "$pin" -alias ec-signer \
   -keyalg EC -groupname secp256r1 -dname "CN=EC Signer, O=Security" -validity 3650
keytool -certreq -keystore "$tmp/keys.p12" -storepass "$pin" -alias ec-signer -file "$tmp/ec.csr"
keytool -gencert -keystore "$tmp/keys.p12" -storepass "$pin" -alias signer -infile "$tmp/ec.csr" \
   -outfile "$tmp/ec.cer" -validity 3650
keytool -importcert -noprompt -keystore "$tmp/keys.p12" -storepass "$pin" -alias ec-signer -file "$tmp/ec.cer"
keytool -importkeystore -noprompt -srckeystore "$tmp/keys.p12" -srcstoretype PKCS12 -srcstorepass "$pin" \
   -destkeystore NONE -deststoretype PKCS11 -deststorepass "$pin" \
   -addprovider SunPKCS11 -providerarg stubs/pkcs11.cfg
