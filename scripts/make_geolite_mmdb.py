#!/usr/bin/env python3
"""Writes src/main/assets/GeoLite2-Country.mmdb: a small MaxMind DB in the GeoIP2-Country layout.

GeoLocationService reads it with geoip2's DatabaseReader.country() and with maxmind-db's
Reader.getRecord(); both look at country.iso_code and country.names.en. The database holds a
few networks only (see NETWORKS). It is an IPv6 tree (record size 24) with IPv4 in ::/96, as in
MaxMind's own files, so IPv4 and IPv6 addresses can both be looked up.

Format: https://maxmind.github.io/MaxMind-DB/ (search tree, 16 zero bytes, data section,
metadata marker and metadata map).

Usage: python3 scripts/make_geolite_mmdb.py [output path]
"""
import ipaddress
import os
import struct
import sys

BUILD_EPOCH = 1577836800  # fixed, so the file is the same on every run
RECORD_SIZE = 24

CONTINENTS = {
    "EU": (6255148, "Europe"),
    "NA": (6255149, "North America"),
    "OC": (6255151, "Oceania"),
    "AS": (6255147, "Asia"),
    "SA": (6255150, "South America"),
}

# iso_code: (geoname_id, English name, continent, in the EU)
COUNTRIES = {
    "US": (6252001, "United States", "NA", False),
    "AU": (2077456, "Australia", "OC", False),
    "CH": (2658434, "Switzerland", "EU", False),
    "FR": (3017382, "France", "EU", True),
    "SE": (2661886, "Sweden", "EU", True),
    "DE": (2921044, "Germany", "EU", True),
    "JP": (1861060, "Japan", "AS", False),
    "BR": (3469034, "Brazil", "SA", False),
}

NETWORKS = [
    ("8.8.8.0/24", "US"),
    ("8.8.4.0/24", "US"),
    ("1.1.1.0/24", "AU"),
    ("1.0.0.0/24", "AU"),
    ("9.9.9.0/24", "CH"),
    ("80.67.169.0/24", "FR"),
    ("194.242.2.0/24", "SE"),
    ("2001:4860::/32", "US"),
    # the three documentation ranges (RFC 5737), so tests can look up addresses that
    # belong to nobody without a network
    ("192.0.2.0/24", "DE"),
    ("198.51.100.0/24", "JP"),
    ("203.0.113.0/24", "BR"),
]


# ---- data section encoding -------------------------------------------------------------

def _control(type_num, size):
    if type_num <= 7:
        first = type_num << 5
        extended = b""
    else:
        first = 0
        extended = bytes([type_num - 7])
    if size < 29:
        return bytes([first | size]) + extended
    if size < 29 + 256:
        return bytes([first | 29]) + extended + bytes([size - 29])
    if size < 285 + 65536:
        return bytes([first | 30]) + extended + struct.pack(">H", size - 285)
    return bytes([first | 31]) + extended + struct.pack(">I", size - 65821)[1:]


def _uint(type_num, value):
    payload = value.to_bytes((value.bit_length() + 7) // 8, "big") if value else b""
    return _control(type_num, len(payload)) + payload


def encode(value, type_hint=None):
    if isinstance(value, bool):
        return _control(14, 1 if value else 0)
    if isinstance(value, str):
        data = value.encode("utf-8")
        return _control(2, len(data)) + data
    if isinstance(value, int):
        return _uint({"uint16": 5, "uint64": 9}.get(type_hint, 6), value)
    if isinstance(value, list):
        return _control(11, len(value)) + b"".join(encode(v) for v in value)
    if isinstance(value, dict):
        out = _control(7, len(value))
        for key, item in value.items():
            hint = None
            if isinstance(item, tuple):
                item, hint = item
            out += encode(key) + encode(item, hint)
        return out
    raise TypeError(value)


def country_record(iso):
    geoname_id, name, continent, in_eu = COUNTRIES[iso]
    continent_id, continent_name = CONTINENTS[continent]
    country = {"geoname_id": geoname_id, "iso_code": iso, "names": {"en": name}}
    if in_eu:
        country["is_in_european_union"] = True
    return {
        "continent": {"code": continent, "geoname_id": continent_id, "names": {"en": continent_name}},
        "country": country,
        "registered_country": dict(country),
    }


# ---- search tree -----------------------------------------------------------------------

def network_bits(cidr):
    net = ipaddress.ip_network(cidr)
    if net.version == 4:  # IPv4 lives in ::/96 of the IPv6 tree
        value, length = int(net.network_address), 96 + net.prefixlen
    else:
        value, length = int(net.network_address), net.prefixlen
    return [(value >> (127 - i)) & 1 for i in range(length)]


def build(networks):
    data = b""
    offsets = {}
    for _, iso in networks:
        if iso not in offsets:
            offsets[iso] = len(data)
            data += encode(country_record(iso))

    # node = [left, right]; an entry is None (no data), ("node", index) or ("data", offset)
    nodes = [[None, None]]
    for cidr, iso in networks:
        bits = network_bits(cidr)
        node = 0
        for depth, bit in enumerate(bits):
            if depth == len(bits) - 1:
                nodes[node][bit] = ("data", offsets[iso])
            else:
                entry = nodes[node][bit]
                if entry is None:
                    nodes.append([None, None])
                    entry = ("node", len(nodes) - 1)
                    nodes[node][bit] = entry
                elif entry[0] != "node":
                    raise ValueError("overlapping networks: " + cidr)
                node = entry[1]

    node_count = len(nodes)

    def record(entry):
        if entry is None:
            return node_count
        if entry[0] == "node":
            return entry[1]
        return node_count + 16 + entry[1]

    tree = b"".join(struct.pack(">I", record(l))[1:] + struct.pack(">I", record(r))[1:] for l, r in nodes)

    metadata = encode({
        "binary_format_major_version": (2, "uint16"),
        "binary_format_minor_version": (0, "uint16"),
        "build_epoch": (BUILD_EPOCH, "uint64"),
        "database_type": "GeoLite2-Country",
        "description": {"en": "Small GeoLite2-Country style test database"},
        "ip_version": (6, "uint16"),
        "languages": ["en"],
        "node_count": (node_count, "uint32"),
        "record_size": (RECORD_SIZE, "uint16"),
    })
    return tree + b"\x00" * 16 + data + b"\xab\xcd\xefMaxMind.com" + metadata


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(root, "src", "main", "assets", "GeoLite2-Country.mmdb")
    content = build(NETWORKS)
    with open(out, "wb") as f:
        f.write(content)
    print("wrote %s (%d bytes, %d networks)" % (out, len(content), len(NETWORKS)))


if __name__ == "__main__":
    main()
