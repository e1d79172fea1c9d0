#!/usr/bin/env python3
"""Makes src/main/res/raw/tracker_list.json, the tracker definitions the app ships.

The app reads {"data": Base64(AES/CBC/NoPadding(JSON))} with RMHelper's key and IV (bytes 0..15),
the JSON padded with spaces to a multiple of 16 bytes (RMHelper.decrypt, convertTrackerLibJsonToString).
The list below is a small one of our own: a few well-known ad, analytics and tracking hosts.
Run: python3 scripts/make_tracker_list.py [output file]   (needs the openssl command)
"""
import base64
import json
import os
import subprocess
import sys

KEY_IV = bytes(range(16)).hex()

TRACKERS = {
    # Advanced protection: exact hosts (malwarePhishingLinks are added to them)
    "analyticsLinks": [
        "www.google-analytics.com", "ssl.google-analytics.com", "google-analytics.com",
        "app-measurement.com", "stats.g.doubleclick.net", "graph.facebook.com",
        "connect.facebook.net", "api.mixpanel.com", "api.amplitude.com",
        "settings.crashlytics.com", "e.crashlytics.com", "api.segment.io",
    ],
    # Standard protection: exact hosts
    "lowProtection": [
        "doubleclick.net", "ad.doubleclick.net", "googleads.g.doubleclick.net",
        "pagead2.googlesyndication.com", "adservice.google.com", "ads.mopub.com",
        "an.facebook.com", "app.adjust.com", "t.appsflyer.com", "ads.yahoo.com",
    ],
    # Advanced protection: any host containing one of these
    "custAnalytics": ["google-analytics", "crashlytics", "appsflyer", "mixpanel", "doubleclick"],
    # Standard protection: any host containing one of these
    "custBasicAnalytics": ["doubleclick", "googlesyndication", "adservice", "moatads"],
    "basicSmartFix": [],
    "category": [
        {"categoryName": "Advertising",
         "categoryDomainList": ["doubleclick", "googlesyndication", "adservice", "mopub", "an.facebook.com",
                                "ads.yahoo.com", "moatads"]},
        {"categoryName": "Analytics",
         "categoryDomainList": ["google-analytics", "app-measurement", "mixpanel", "amplitude", "segment.io",
                                "appsflyer", "adjust.com"]},
        {"categoryName": "Crash Reporting", "categoryDomainList": ["crashlytics", "sentry.io"]},
        {"categoryName": "Social", "categoryDomainList": ["facebook.com", "facebook.net"]},
    ],
    "blockInternetPackages": ["com.facebook.appmanager", "com.facebook.services", "com.facebook.system"],
    "customBlockInternetPackeges": ["telemetry"],
    "malwarePhishingLinks": ["testsafebrowsing.appspot.com", "malware.testing.google.test"],
}


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
        os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "raw", "tracker_list.json")
    trackers = dict(TRACKERS)
    trackers["subscription"] = {
        "rmSettingVersion": "2.0.4",
        "rmSettingVersionDate": "2024-01-01",
        "standTrackerCount": str(len(trackers["lowProtection"])),
        "advanceTrackerCount": str(len(trackers["analyticsLinks"]) + len(trackers["malwarePhishingLinks"])),
        "blockInternetPackagesCount": str(len(trackers["blockInternetPackages"])),
    }
    plain = json.dumps(trackers, separators=(",", ":")).encode("utf-8")
    plain += b" " * (-len(plain) % 16)
    cipher = subprocess.run(["openssl", "enc", "-aes-128-cbc", "-nopad", "-K", KEY_IV, "-iv", KEY_IV],
                            input=plain, stdout=subprocess.PIPE, check=True).stdout
    with open(out, "w") as f:
        json.dump({"data": base64.b64encode(cipher).decode("ascii")}, f)
        f.write("\n")


if __name__ == "__main__":
    main()
