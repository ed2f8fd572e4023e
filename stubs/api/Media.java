// Stand-in for the app's content hosts (not the real service): lesson audio, pictures, video
// playlists, stroke data and the offline dictionary pack, all made in code by ApiStandIn.
package api;

import static api.ApiStandIn.obj;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import api.Catalog.Lesson;
import api.Catalog.Word;
import api.ApiStandIn.Halt;
import api.ApiStandIn.Req;
import api.ApiStandIn.Res;

/**
 * Answers the content hosts' requests with bytes made in code, matched to a path. file() picks a
 * generator by extension; lessonMedia, courseImage and wistia accept a path only when it fits an
 * entry of server.catalog; and every miss throws Halt.notFound. The silent MP3, the WAV tone and
 * the gzipped pack are each built on first use and kept in fields by synchronized methods, while a
 * PNG is drawn afresh on each call. packManifest calls pack() first because packDb, the unzipped
 * database it also hashes and measures, is set only when pack() succeeds.
 */
final class Media {

    private static final String PACK_VERSION = "standin-1";

    private final ApiStandIn server;
    private byte[] mp3, wav, pack, packDb;

    Media(ApiStandIn server) {
        this.server = server;
    }

    static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".webp")) return "image/png";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".css")) return "text/css";
        return "application/octet-stream";
    }

    // ----- made in code -----

    /**
     * Three seconds of MPEG-1 Layer III, 128 kbit/s, 44.1 kHz mono: silent frames (all-zero side
     * information and main data), each 417 bytes and 1152 samples.
     */
    synchronized byte[] mp3() {
        if (mp3 == null) {
            int frames = 115, size = 417;
            mp3 = new byte[frames * size];
            for (int i = 0; i < frames; i++) {
                mp3[i * size] = (byte) 0xFF;
                mp3[i * size + 1] = (byte) 0xFB; // MPEG-1, layer III, no CRC
                mp3[i * size + 2] = (byte) 0x90; // 128 kbit/s, 44.1 kHz, no padding
                mp3[i * size + 3] = (byte) 0xC0; // mono
            }
        }
        return mp3;
    }

    /** One second of a 440 Hz tone, 16-bit PCM mono at 16 kHz, fading out. */
    synchronized byte[] wav() {
        if (wav == null) {
            int rate = 16000, samples = rate;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            try {
                d.writeBytes("RIFF");
                d.writeInt(Integer.reverseBytes(36 + samples * 2));
                d.writeBytes("WAVEfmt ");
                d.writeInt(Integer.reverseBytes(16));
                d.writeShort(Short.reverseBytes((short) 1));
                d.writeShort(Short.reverseBytes((short) 1));
                d.writeInt(Integer.reverseBytes(rate));
                d.writeInt(Integer.reverseBytes(rate * 2));
                d.writeShort(Short.reverseBytes((short) 2));
                d.writeShort(Short.reverseBytes((short) 16));
                d.writeBytes("data");
                d.writeInt(Integer.reverseBytes(samples * 2));
                for (int i = 0; i < samples; i++) {
                    double v = Math.sin(2 * Math.PI * 440 * i / rate) * 0.3 * (1 - (double) i / samples);
                    d.writeShort(Short.reverseBytes((short) (v * Short.MAX_VALUE)));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            wav = out.toByteArray();
        }
        return wav;
    }

    /** A PNG of the given size: a colour picked by seed, with a lighter band across the middle. */
    byte[] png(int width, int height, int seed) {
        int[][] palette = {{36, 135, 193}, {53, 197, 103}, {247, 181, 0}, {255, 77, 15}, {225, 0, 30}, {137, 0, 107}, {0, 48, 65}};
        int[] c = palette[Math.floorMod(seed, palette.length)];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] row = new byte[1 + width * 3];
        for (int y = 0; y < height; y++) {
            boolean band = y > height * 2 / 5 && y < height * 3 / 5;
            for (int x = 0; x < width; x++) {
                for (int k = 0; k < 3; k++) row[1 + x * 3 + k] = (byte) (band ? (c[k] + 255) / 2 : c[k]);
            }
            raw.write(row, 0, row.length);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(out, "IHDR", ihdr.toByteArray());
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream dz = new DeflaterOutputStream(z, new Deflater(Deflater.BEST_SPEED))) {
                raw.writeTo(dz);
            }
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** An HLS playlist of one packed-audio segment, the .mp3 of the same name. */
    private static String playlist(String name) {
        String segment = name.substring(name.lastIndexOf('/') + 1).replaceAll("\\.m3u8$", ".mp3");
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:3.0,\n" + segment + "\n#EXT-X-ENDLIST\n";
    }

    /** A file by its extension; video stands in as audio only. */
    private Res file(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp3")) return Res.file("audio/mpeg", mp3());
        if (n.endsWith(".wav")) return Res.file("audio/wav", wav());
        if (n.endsWith(".mp4")) return Res.file("audio/mpeg", mp3());
        if (n.endsWith(".m3u8")) return Res.text(200, "application/vnd.apple.mpegurl", playlist(name));
        if (typeOf(n).equals("image/png")) return Res.file("image/png", png(480, 270, name.hashCode()));
        throw Halt.notFound("NO_SUCH_FILE");
    }

    // ----- hosts -----

    /** The media host: lesson folders (id/hash_code/file), grammar clips, word clips, the intro video. */
    Res lessonMedia(Req r, String path) {
        if (path.isEmpty()) return Res.page(200, "Media", "Lesson audio and pictures.");
        String[] p = path.split("/");
        if (p.length == 2 && p[0].equals("intro")) return file(p[1]);
        if (p.length == 2 && p[0].equals("words") && p[1].matches("\\d+\\.mp3")
                && server.catalog.word(Integer.parseInt(p[1].replace(".mp3", ""))) != null) {
            return file(p[1]);
        }
        if (p.length == 7 && p[0].equals("grammar") && p[1].equals("grammar_" + p[2])) {
            for (Lesson l : server.catalog.lessons) if (p[2].equals(String.valueOf(500 + l.n))) return file(p[6]);
        }
        if (p.length == 3) {
            Lesson l = server.catalog.lesson(p[0]);
            if (l != null && l.hash.equals(p[1])) return file(p[2]);
        }
        throw Halt.notFound("NO_SUCH_FILE");
    }

    Res courseImage(String path) {
        String[] p = path.split("/");
        for (Catalog.Course c : server.catalog.courses) {
            if (p.length == 2 && p[0].equals(String.valueOf(c.id)) && typeOf(p[1]).equals("image/png")) return Res.file("image/png", png(400, 300, c.id));
        }
        throw Halt.notFound("NO_SUCH_FILE");
    }

    Res cdn(String path) {
        if (path.isEmpty()) return Res.page(200, "CDN", "Site assets.");
        if (path.endsWith(".css")) return Res.text(200, "text/css", "body{margin:0}\n");
        return file(path);
    }

    /**
     * Stroke data in the hanzi-writer form (1024 units, y up) for any single CJK character: two to
     * five bars, horizontal and vertical in turn, placed by the character's code point.
     */
    Res strokes(String path) {
        String ch = path.endsWith(".json") ? path.substring(0, path.length() - 5) : "";
        if (ch.isEmpty() || ch.codePointCount(0, ch.length()) != 1) throw Halt.notFound("NO_SUCH_CHARACTER");
        int cp = ch.codePointAt(0);
        if (!(cp >= 0x3400 && cp <= 0x4DBF || cp >= 0x4E00 && cp <= 0x9FFF || cp >= 0xF900 && cp <= 0xFAFF)) throw Halt.notFound("NO_SUCH_CHARACTER");
        int n = 2 + cp % 4;
        JsonArray strokes = new JsonArray(), medians = new JsonArray();
        for (int i = 0; i < n; i++) {
            int at = 180 + i * 660 / Math.max(1, n - 1) + ((cp >> i) & 31) - 16;
            int from = 140 + ((cp >> (i + 2)) & 63), to = 884 - ((cp >> (i + 4)) & 63);
            boolean across = i % 2 == 0;
            int[][] box = across ? new int[][]{{from, at - 30}, {to, at - 30}, {to, at + 30}, {from, at + 30}}
                    : new int[][]{{at - 30, to}, {at + 30, to}, {at + 30, from}, {at - 30, from}};
            strokes.add(String.format(Locale.ROOT, "M %d %d L %d %d L %d %d L %d %d Z", box[0][0], box[0][1], box[1][0], box[1][1],
                    box[2][0], box[2][1], box[3][0], box[3][1]));
            JsonArray median = new JsonArray();
            median.add(ApiStandIn.json(across ? java.util.List.of(from + 30, at) : java.util.List.of(at, to - 30)));
            median.add(ApiStandIn.json(across ? java.util.List.of(to - 30, at) : java.util.List.of(at, from + 30)));
            medians.add(median);
        }
        return Res.ok(obj("character", ch, "strokes", strokes, "medians", medians));
    }

    /** The video host's API: medias.json lists the lessons that have video. */
    Res wistia(String path) {
        JsonArray medias = new JsonArray();
        for (Lesson l : server.catalog.lessons) {
            if (!l.video) continue;
            String base = server.catalog.mediaBase(l);
            JsonArray assets = new JsonArray();
            assets.add(obj("type", "Mp4VideoFile", "url", base + "video_" + l.v3 + ".mp4"));
            assets.add(obj("type", "HlsVideoFile", "url", base + "video_" + l.v3 + ".m3u8"));
            medias.add(obj("id", l.n, "hashed_id", l.hash, "name", l.title, "duration", 3.0, "type", "Video",
                    "thumbnail", obj("url", base + "cover_" + l.v3 + ".jpg"), "assets", assets));
        }
        if (path.equals("medias.json")) return Res.ok(medias);
        for (int i = 0; i < medias.size(); i++) {
            if (path.equals("medias/" + medias.get(i).getAsJsonObject().get("hashed_id").getAsString() + ".json")) return Res.ok(medias.get(i));
        }
        throw Halt.notFound("NO_SUCH_MEDIA");
    }

    // ----- the offline dictionary pack -----

    /**
     * The dictionary as the app's DictionarySearch reads it (table entry, full-text table fts over
     * the senses), built with Android's SQLite, so only where that runs (e.g. under Robolectric);
     * gzipped. Null where it cannot be built.
     */
    private synchronized byte[] pack() {
        if (pack == null) {
            try {
                File f = File.createTempFile("cedict", ".sqlite");
                f.delete();
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
                try {
                    db.execSQL("CREATE TABLE entry (id INTEGER PRIMARY KEY, simplified TEXT, traditional TEXT, pinyin TEXT,"
                            + " pinyin_plain TEXT, definition TEXT, definitions TEXT, hsk INTEGER, len INTEGER)");
                    db.execSQL("CREATE VIRTUAL TABLE fts USING fts4(definitions)");
                    for (Word w : server.catalog.words) {
                        ContentValues v = new ContentValues();
                        v.put("id", w.id);
                        v.put("simplified", w.s);
                        v.put("traditional", w.t);
                        v.put("pinyin", w.p);
                        v.put("pinyin_plain", Catalog.plainPinyin(w.p));
                        v.put("definition", w.en.split(";")[0].trim());
                        v.put("definitions", w.en.replace("; ", "/"));
                        v.put("hsk", w.hsk);
                        v.put("len", w.s.length());
                        db.insertOrThrow("entry", null, v);
                        db.execSQL("INSERT INTO fts (rowid, definitions) VALUES (?, ?)", new Object[]{w.id, w.en.replace("; ", "/")});
                    }
                } finally {
                    db.close();
                }
                packDb = Files.readAllBytes(f.toPath());
                f.delete();
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                    out.write(packDb);
                }
                pack = gz.toByteArray();
            } catch (Throwable e) {
                return null;
            }
        }
        return pack;
    }

    Res packManifest() {
        byte[] gz = pack();
        if (gz == null) throw new Halt(503, "PACK_UNAVAILABLE", "The dictionary pack cannot be built here");
        return Res.ok(obj("version", PACK_VERSION, "url", server.url(ApiStandIn.WEB_APP) + "dictionary-offline/cedict-" + PACK_VERSION + ".sqlite.gz",
                "sha256", Accounts.sha256Hex(gz), "sha256OnDevice", Accounts.sha256Hex(packDb), "bytes", gz.length,
                "bytesOnDevice", packDb.length, "entries", server.catalog.words.size(), "license", "CC BY-SA 4.0 (stand-in data)"));
    }

    Res packFile(String name) {
        byte[] gz = name.equals("cedict-" + PACK_VERSION + ".sqlite.gz") ? pack() : null;
        if (gz == null) throw Halt.notFound("NO_SUCH_FILE");
        return Res.file("application/gzip", gz);
    }
}
