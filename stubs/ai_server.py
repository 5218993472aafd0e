#!/usr/bin/env python3
"""Stand-in for the AI service whose base URL CommonKt.kt names (aiBaseUrl). Each endpoint answers
from what it is sent, made with Debian's ffmpeg:
  POST faceswap-v2              JSON {"image": base64 JPEG}: the face (source_img, base64) scaled
                                to a third of the template's width, over the template (target_img)
  POST gpt-image-1-edit         PNG bytes of the image at image_urls[0]
  POST luma-ray-img-2-video     MP4 bytes: a one-second video of the image at start_frame
  POST veo-2-image2video        MP4 bytes: a one-second video of the image at image
Image URLs are read only as file: URLs (those the storage stand-in in
stubs/com/google/firebase/storage gives). Each request is appended to LOG (when given) as one JSON
line {"path": ..., "body": ...}, with strings longer than 200 characters shown by their length.

Usage: ai_server.py PORT [LOG]   (PORT 0 takes a free port; the first line of stdout names the
address it listens on, always 127.0.0.1)
"""
import base64
import json
import os
import subprocess
import sys
import tempfile
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def ffmpeg(*args):
    subprocess.run(["ffmpeg", "-y", "-loglevel", "error", *args], check=True,
                   stdin=subprocess.DEVNULL, timeout=120)


def local_file(url):
    parts = urllib.parse.urlparse(url)
    if parts.scheme != "file":
        raise ValueError("only file: URLs are read here: " + url)
    return urllib.parse.unquote(parts.path)


def face_swap(body, tmp):
    face, template, out = (os.path.join(tmp, n) for n in ("face.jpg", "template.jpg", "out.jpg"))
    for path, key in ((face, "source_img"), (template, "target_img")):
        with open(path, "wb") as f:
            f.write(base64.b64decode(body[key]))
    width = subprocess.run(["ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                            "stream=width", "-of", "csv=p=0", template],
                           check=True, capture_output=True, text=True, timeout=60).stdout.strip()
    ffmpeg("-i", template, "-i", face, "-filter_complex",
           "[1:v]scale=%d:-2[face];[0:v][face]overlay=(W-w)/2:(H-h)/3" % max(2, int(width) // 3),
           "-frames:v", "1", "-q:v", "2", out)
    with open(out, "rb") as f:
        return "application/json", json.dumps({"image": base64.b64encode(f.read()).decode()}).encode()


def image_edit(body, tmp):
    out = os.path.join(tmp, "out.png")
    ffmpeg("-i", local_file(body["image_urls"][0]), "-frames:v", "1", out)
    with open(out, "rb") as f:
        return "image/png", f.read()


def video(url, tmp):
    out = os.path.join(tmp, "out.mp4")
    ffmpeg("-loop", "1", "-i", local_file(url), "-t", "1", "-r", "10",
           "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p", "-c:v", "libx264", out)
    with open(out, "rb") as f:
        return "video/mp4", f.read()


ENDPOINTS = {
    "/faceswap-v2": face_swap,
    "/gpt-image-1-edit": image_edit,
    "/luma-ray-img-2-video": lambda body, tmp: video(body["start_frame"], tmp),
    "/veo-2-image2video": lambda body, tmp: video(body["image"], tmp),
}


def shortened(body):
    if isinstance(body, dict):
        return {k: shortened(v) for k, v in body.items()}
    if isinstance(body, list):
        return [shortened(v) for v in body]
    if isinstance(body, str) and len(body) > 200:
        return "<%d chars>" % len(body)
    return body


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        endpoint = ENDPOINTS.get(urllib.parse.urlparse(self.path).path)
        try:
            body = json.loads(raw)
        except ValueError:
            body = None
        if len(sys.argv) > 2:
            with open(sys.argv[2], "a", encoding="utf-8") as log:
                log.write(json.dumps({"path": self.path, "body": shortened(body)}, ensure_ascii=False) + "\n")
        if endpoint is None:
            return self.answer(404, "text/plain", b"no such endpoint")
        try:
            with tempfile.TemporaryDirectory() as tmp:
                kind, data = endpoint(body, tmp)
        except (KeyError, IndexError, TypeError, ValueError, OSError, subprocess.SubprocessError) as e:
            return self.answer(400, "text/plain", str(e).encode())
        self.answer(200, kind, data)

    def answer(self, code, kind, data):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
server.serve_forever()
