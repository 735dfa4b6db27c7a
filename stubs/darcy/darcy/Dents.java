/*
 * Darcy stub: dents for the stand-in of the app's Darcy backend, which can't be had. Turns the
 * app's uploads into stored dents, renders them in the shape the app parses (ui/feed/DentEntry),
 * evaluates the app's filter JSON (filter/Filter.java) and answers the query family of requests.
 */
package darcy;

import darcy.Store.Account;
import darcy.Store.Dent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class Dents {
    private Dents() {}

    // ---- provider types (getallprovidertypes) ----

    record PType(int id, String uuid, String abbr, String name, int credentialType, boolean local, String contentType) {}

    static final List<PType> TYPES = new ArrayList<>();
    static final Map<String, PType> BY_UUID = new HashMap<>();
    static final Map<String, String> ICONS = new HashMap<>();   // abbreviation → icon blob digest

    static {
        String[][] local = {
            {"1", "9c41c06f-4cc0-5267-a7c1-ff8a73791212", "PHOTOS", "Photos", "image/jpeg"},
            {"2", "b3e7597f-7fe0-51e5-8ac7-554c6e26de44", "CONTACTS", "Contacts", "application/vcard+json"},
            {"3", "1a5ef3cc-ef77-5808-8144-51be84b81898", "CALLS", "Calls", "application/x.call-log"},
            {"4", "276cee01-5a9f-5d90-9956-1ba721a406e2", "SMS", "SMS", "application/x.sms"},
            {"5", "72d11551-797c-5d89-8e59-cb3d57fed4e8", "CALENDAR", "Calendar", "application/calendar+json"},
            {"6", "5ef01e5f-4079-58ce-a704-81b4765a1e39", "LOCATION", "Locations", "application/gpx+xml"}};
        for (String[] l : local) add(new PType(Integer.parseInt(l[0]), l[1], l[2], l[3], 17, true, l[4]));
        Object[][] remote = {{10, "GMAIL", "Gmail", 2}, {11, "GCAL", "Google Calendar", 2}, {12, "GCONT", "Google Contacts", 2},
            {13, "GDRIVE", "Google Drive", 2}, {14, "GPHOTO", "Google Photos", 2}, {20, "MSMAIL", "Outlook Mail", 11},
            {21, "MSCAL", "Outlook Calendar", 11}, {22, "MSCONT", "Outlook Contacts", 11}, {23, "MSDRIVE", "OneDrive", 11},
            {30, "FBPHOTO", "Facebook Photos", 15}, {31, "INSTAPHO", "Instagram", 16}, {32, "TWITTER", "Twitter", 10},
            {33, "SPOTIFY", "Spotify", 12}, {34, "DROPBOX", "Dropbox", 3}, {35, "EMAIL", "Email", 4}, {36, "EVERNOTE", "Evernote", 6}};
        for (Object[] r : remote)   // remote types get stable made-up uuids
            add(new PType((Integer) r[0], UUID.nameUUIDFromBytes(("darcy-stub:" + r[1]).getBytes(StandardCharsets.UTF_8)).toString(),
                    (String) r[1], (String) r[2], (Integer) r[3], false, null));
        // Uploads from ContentProviderSyncer carry UUIDv5(DNS, syncer class name) as provider.
        String p = "com.syvotia.android.client.sync.";
        for (String[] s : new String[][] {{"ContactSyncer", "CONTACTS"}, {"api19.CalendarSyncer", "CALENDAR"},
                {"api19.CallLogSyncer", "CALLS"}, {"api19.SmsSyncer", "SMS"}})
            BY_UUID.put(uuid5(p + s[0]), type(s[1]));
    }

    private static void add(PType t) { TYPES.add(t); BY_UUID.put(t.uuid, t); }

    static PType type(String abbr) {
        for (PType t : TYPES) if (t.abbr.equals(abbr)) return t;
        return null;
    }

    static PType type(int id) {
        for (PType t : TYPES) if (t.id == id) return t;
        return null;
    }

    /** Name-based UUID (SHA-1, DNS namespace), as the app computes its provider ids. */
    static String uuid5(String name) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            UUID ns = UUID.fromString("6ba7b810-9dad-11d1-80b4-00c04fd430c8");
            for (long v : new long[] {ns.getMostSignificantBits(), ns.getLeastSignificantBits()})
                for (int k = 7; k >= 0; k--) md.update((byte) (v >>> (8 * k)));
            byte[] h = md.digest(name.getBytes(StandardCharsets.UTF_8));
            h[6] = (byte) ((h[6] & 0x0f) | 0x50);
            h[8] = (byte) ((h[8] & 0x3f) | 0x80);
            long hi = 0, lo = 0;
            for (int k = 0; k < 8; k++) { hi = (hi << 8) | (h[k] & 0xff); lo = (lo << 8) | (h[k + 8] & 0xff); }
            return new UUID(hi, lo).toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The provider type of a dent: by its provider uuid, else guessed from its content type. */
    static PType typeOf(Dent d) {
        PType t = BY_UUID.get(d.provider);
        if (t != null) return t;
        String ct = d.contentType;
        if (ct.startsWith("image/") || ct.startsWith("video/")) return type("PHOTOS");
        for (PType p : TYPES) if (p.local && ct.equals(p.contentType)) return p;
        if (ct.contains("vcard")) return type("CONTACTS");
        if (ct.equals("message/rfc822")) return type("EMAIL");
        if (ct.startsWith("application/x.listening")) return type("SPOTIFY");
        return null;
    }

    static Map<String, Object> typeJson(PType t, Ctx c) {
        String icon = ICONS.get(t.abbr);
        return Json.obj("id", (long) t.id, "uuid", t.uuid, "abbreviation", t.abbr, "displayName", t.name,
                "imageDigest", icon, "imageURL", icon == null ? null : c.url(icon), "enabled", true,
                "credentialType", (long) t.credentialType, "imageType", "image/png");
    }

    // ---- upload ----

    static byte[] b64(String s) {
        if (s == null) return new byte[0];
        String t = s.replaceAll("\\s", "").replace('-', '+').replace('_', '/').replace("=", "");
        while (t.length() % 4 != 0) t += "=";
        return Base64.getDecoder().decode(t);
    }

    static boolean textual(String ct) {
        return ct.startsWith("text/") || ct.contains("json") || ct.contains("xml") || ct.equals("message/rfc822")
                || ct.contains("vcard") || ct.startsWith("application/x.sms") || ct.startsWith("application/x.call-log")
                || ct.startsWith("application/x.listening");
    }

    /** Stores (or replaces) the dent an app upload describes and returns it. */
    static Dent ingest(Store st, Account a, Map<String, Object> j) {
        String ext = Json.str(j, "id"), provider = Json.str(j, "provider"), originator = Json.str(j, "originator");
        Dent d = ext == null ? null : st.dentByExt(a, provider, originator, ext);
        if (d != null) a.dents.remove(d);
        long id = d != null ? d.id : st.nextDentId++;
        d = new Dent();
        d.id = id;
        d.extId = ext;
        d.provider = provider;
        d.originator = originator;
        d.contentType = Objects.requireNonNullElse(Json.str(j, "contentType"), "application/octet-stream");
        byte[] bytes = b64(Json.str(j, "content"));
        d.digest = st.putBlob(bytes);
        d.size = bytes.length;
        for (Object o : Json.list(j.get("deets"))) {
            Map<String, Object> deet = Json.map(o);
            if (deet != null && deet.get("key") != null) deet(d, String.valueOf(deet.get("key")), deet.get("value"));
        }
        String ct = d.contentType, text = textual(ct) ? new String(bytes, 0, Math.min(bytes.length, 65536), StandardCharsets.UTF_8) : null;
        if (ct.equals("application/gpx+xml") && text != null) {
            Matcher m = Pattern.compile("<wpt[^>]*lat=\"([-0-9.eE]+)\"[^>]*lon=\"([-0-9.eE]+)\"").matcher(text);
            if (d.lat == null && m.find()) { d.lat = Json.dbl(m.group(1)); d.lon = Json.dbl(m.group(2)); }
            Matcher t = Pattern.compile("<time>([^<]+)</time>").matcher(text);
            if (d.date == 0 && t.find()) try { d.date = Instant.parse(t.group(1)).getEpochSecond(); } catch (RuntimeException ignored) {}
            text = null;
        } else if (ct.startsWith("application/x.sms") || ct.startsWith("application/x.call-log")) {
            Map<String, Object> m = Json.parseObject(text);
            if (m != null) {
                String peer = Objects.toString(m.get("peer"), "");
                boolean call = ct.startsWith("application/x.call-log");
                long type = Json.lng(m.get("type"), 1);
                boolean in = call ? type != 2 : !Boolean.FALSE.equals(m.get("inbound"));
                d.outbound = !in;
                d.title = (in ? "From: " : "To: ") + peer;
                d.phones.add(peer);
                if (d.date == 0) d.date = Json.lng(m.get("date"), 0);
                text = call ? (type == 3 ? "Missed call" : "Call, " + Json.lng(m.get("duration"), 0) + " s") : Objects.toString(m.get("content"), "");
            }
        } else if (ct.contains("vcard")) {
            contact(d, text);
            text = String.join("\n", d.phones) + (d.emails.isEmpty() ? "" : "\n" + String.join("\n", d.emails));
        } else if (ct.startsWith("application/x.listening")) {
            Map<String, Object> track = Json.map(Objects.requireNonNullElse(Json.parseObject(text), Map.of()).get("track"));
            if (track != null) {
                d.title = Json.str(track, "name");
                for (Object ar : Json.list(track.get("artists"))) {
                    String n = Json.str(Json.map(ar), "name");
                    if (n != null) d.addToken("artist", n, n, 2);
                }
            }
        } else if (ct.startsWith("image/")) {
            d.aspectRatio = aspect(bytes);
        }
        if (text != null) d.text = text;
        if (d.date == 0 && ext != null && ext.matches("\\d{9,10}")) d.date = Long.parseLong(ext);
        if (d.date == 0) d.date = d.uploaded;
        d.category = category(d);
        for (Map<String, Object> z : a.ztags.values()) ztag(d, z, true);
        a.dents.add(d);
        return d;
    }

    private static void deet(Dent d, String key, Object v) {
        String s = v instanceof String ? (String) v : v == null ? null : Json.write(v);
        if (s == null) return;
        switch (key) {
            case "date": {
                long t = Json.lng(v, 0);
                d.date = t > 100_000_000_000L ? t / 1000 : t;
                break;
            }
            case "location": {
                Map<String, Object> m = v instanceof Map ? Json.map(v) : Json.parseObject(s);
                if (m != null && Json.dbl(m.get("latitude")) != null && Json.dbl(m.get("longitude")) != null) {
                    d.lat = Json.dbl(m.get("latitude"));
                    d.lon = Json.dbl(m.get("longitude"));
                }
                break;
            }
            case "tag": {
                int c = s.indexOf(':');
                String n = c > 0 ? s.substring(0, c) : "";
                if (n.equals("artist") || n.equals("title") || n.equals("album") || n.equals("playlist")) {
                    String val = s.substring(c + 1);
                    if (!val.isEmpty() && !val.equals("null")) d.addToken(n, val, val, 2);
                } else d.addToken("tag", s, s, 2);
                break;
            }
            case "album": d.addToken("album", s, s, 2); break;
            case "actualContentType": d.actualContentType = s; break;
            case "title": case "subject": d.title = s; break;
            case "summary": if (d.title == null) d.title = s; break;
            default: break;
        }
        d.deets.put(key, v);
    }

    /** Reads name, phones and mails from a jCard (application/vcard+json) or a vCard text. */
    private static void contact(Dent d, String text) {
        if (text == null) return;
        Object o;
        try { o = Json.parse(text); } catch (RuntimeException e) { o = null; }
        if (o instanceof List && ((List<?>) o).size() > 1) {
            for (Object p : Json.list(((List<?>) o).get(1))) {
                List<Object> prop = Json.list(p);
                if (prop.size() < 4) continue;
                String name = String.valueOf(prop.get(0)).toLowerCase(Locale.ROOT), val = String.valueOf(prop.get(3));
                if (name.equals("fn")) d.person = val;
                else if (name.equals("tel")) d.phones.add(val.replaceFirst("^tel:", ""));
                else if (name.equals("email")) d.emails.add(val.replaceFirst("^mailto:", ""));
            }
        } else {
            for (String line : text.split("\r?\n")) {
                String up = line.toUpperCase(Locale.ROOT);
                String val = line.substring(line.indexOf(':') + 1).trim();
                if (up.startsWith("FN")) d.person = val;
                else if (up.startsWith("TEL")) d.phones.add(val);
                else if (up.startsWith("EMAIL")) d.emails.add(val);
            }
        }
        if (d.person == null) d.person = !d.emails.isEmpty() ? d.emails.get(0) : !d.phones.isEmpty() ? d.phones.get(0) : "Unknown";
        d.title = d.person;
    }

    private static Double aspect(byte[] img) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(img))) {
            Iterator<ImageReader> rs = ImageIO.getImageReaders(in);
            if (!rs.hasNext()) return 1.0;
            ImageReader r = rs.next();
            try {
                r.setInput(in);
                return (double) r.getWidth(0) / r.getHeight(0);
            } finally { r.dispose(); }
        } catch (Throwable e) {
            return 1.0;
        }
    }

    static String category(Dent d) {
        String ct = d.contentType, act = Objects.toString(d.actualContentType, "");
        PType t = typeOf(d);
        String ta = t == null ? "" : t.abbr;
        if (ct.contains("vcard") || ta.equals("CONTACTS")) return "contact";
        if (ct.startsWith("application/x.sms") || ct.startsWith("application/x.call-log") || ct.equals("message/rfc822")) return "message";
        if (act.startsWith("audio/") || ct.startsWith("audio/") || ct.startsWith("application/x.listening") || d.hasToken("tag", "music")) return "music";
        if (ct.startsWith("image/") || ct.startsWith("video/")) return "media";
        if (ct.equals("application/gpx+xml") || ct.contains("calendar") || ta.equals("CALENDAR") || ta.equals("LOCATION")) return "event";
        return "document";
    }

    /** Adds (or with apply=false removes) a ztag's tag on a dent whose text mentions its phrases. */
    static boolean ztag(Dent d, Map<String, Object> z, boolean apply) {
        String name = Json.str(z, "name");
        if (name == null) return false;
        if (!apply) return d.removeToken("tag", name);
        Map<String, Object> args = Json.parseObject(Objects.toString(z.get("arguments"), "{}"));
        List<String> phrases = new ArrayList<>();
        if (args != null) {
            for (Object p : Json.list(args.get("phrases"))) if (p != null && !p.toString().isBlank()) phrases.add(p.toString());
            for (String k : new String[] {"registrationNumber", "thoroughfare"}) if (Json.str(args, k) != null && !Json.str(args, k).isBlank()) phrases.add(Json.str(args, k));
        }
        String hay = (Objects.toString(d.title, "") + "\n" + Objects.toString(d.text, "")).toLowerCase(Locale.ROOT);
        for (String p : phrases)
            if (hay.contains(p.toLowerCase(Locale.ROOT))) { d.addToken("tag", name, name, 2); return true; }
        return false;
    }

    // ---- rendering (ui/feed/DentEntry) ----

    static Map<String, Object> json(Dent d, Ctx c) {
        PType t = typeOf(d);
        boolean image = d.contentType.startsWith("image/");
        String sub = switch (d.category) {
            case "contact" -> "contact";
            case "media", "music" -> image ? "image" : "document";
            case "event" -> "event";
            case "message" -> d.contentType.startsWith("application/x.sms") ? "sms" : d.contentType.startsWith("application/x.call-log") ? "call" : "mail";
            default -> "document";
        };
        List<Object> tokens = new ArrayList<>();
        for (Map<String, Object> tok : c.tokens(d))
            tokens.add(Json.obj("name", tok.get("name"), "value", tok.get("value"), "displayValue", tok.get("displayValue")));
        List<Object> artists = new ArrayList<>();
        for (Map<String, Object> tok : d.tokens) if ("artist".equals(tok.get("name"))) artists.add(tok.get("value"));
        String inline = d.category.equals("contact") || d.category.equals("message") && !d.contentType.equals("message/rfc822") ? d.text : null;
        if (d.contentType.startsWith("application/x.sms") || d.contentType.startsWith("application/x.call-log")) {
            byte[] raw = c.st.plain(d.digest);       // the feed's CallHolder reads the uploaded JSON (peer, inbound, content / type, duration)
            if (raw != null) inline = new String(raw, StandardCharsets.UTF_8);
        }
        String icon = t == null ? null : ICONS.get(t.abbr);
        Map<String, Object> m = Json.obj("dentId", d.id, "date", d.date, "category", d.category, "contentType", d.contentType,
                "dentContentType", d.contentType, "actualContentType", d.actualContentType, "digest", d.digest, "contentURL", c.url(d.digest),
                "imageDigest", image ? d.digest : null, "imageURL", image ? c.url(d.digest) : null, "title", d.title,
                "providerTypeName", t == null ? null : t.name, "providerTypeImageDigest", icon, "providerTypeImageURL", icon == null ? null : c.url(icon),
                "aspectRatio", image ? Objects.requireNonNullElse(d.aspectRatio, 1.0) : null, "searchTokens", tokens,
                "subCategories", List.of(sub), "subdents", new ArrayList<>(),
                "content", inline == null ? null : Base64.getEncoder().encodeToString(inline.getBytes(StandardCharsets.UTF_8)),
                "outbound", d.outbound, "artists", artists, "size", d.size);
        m.put("location", d.lat == null ? null : Json.obj("latitude", d.lat, "longitude", d.lon));
        return m;
    }

    // ---- per-request context: the account, URLs, derived tokens ----

    record Person(String id, String name, List<String> phones, List<String> emails) {}

    static final class Ctx {
        final Store st;
        final Account a;
        final java.util.function.Function<String, String> urls;
        private List<Person> persons;
        private final Map<Dent, List<Map<String, Object>>> toks = new IdentityHashMap<>();

        Ctx(Store st, Account a, java.util.function.Function<String, String> urls) { this.st = st; this.a = a; this.urls = urls; }

        String url(String digest) { return digest == null ? null : urls.apply(digest); }

        String alias(String id) {
            for (int k = 0; k < 20 && a.personAlias.containsKey(id); k++) id = a.personAlias.get(id);
            return id;
        }

        /** People: one per contact dent (merged through mergecontacts aliases). */
        List<Person> persons() {
            if (persons != null) return persons;
            Map<String, Person> m = new LinkedHashMap<>();
            for (Dent d : a.dents) {
                if (!d.category.equals("contact")) continue;
                String id = alias("c" + d.id);
                Person p = m.get(id);
                // the merge target's own contact names the person
                if (p == null || id.equals("c" + d.id)) p = new Person(id, d.person, p == null ? new ArrayList<>() : p.phones(), p == null ? new ArrayList<>() : p.emails());
                p.phones().addAll(d.phones);
                p.emails().addAll(d.emails);
                m.put(id, p);
            }
            return persons = new ArrayList<>(m.values());
        }

        /** Stored tokens plus the person tokens the stub derives (contact itself, matching numbers). */
        List<Map<String, Object>> tokens(Dent d) {
            List<Map<String, Object>> l = toks.get(d);
            if (l != null) return l;
            l = new ArrayList<>(d.tokens);
            Set<String> mine = new HashSet<>();
            for (String p : d.phones) mine.add(phone(p));
            for (String e : d.emails) mine.add(e.toLowerCase(Locale.ROOT));
            String hay = d.category.equals("message") ? (Objects.toString(d.title, "") + " " + Objects.toString(d.text, "")).toLowerCase(Locale.ROOT) : "";
            for (Person p : persons()) {
                boolean hit = d.category.equals("contact") && p.id().equals(alias("c" + d.id));
                for (String ph : p.phones()) if (!hit && phone(ph).length() >= 6 && (mine.contains(phone(ph)) || hay.replaceAll("[^0-9]", "").contains(phone(ph)))) hit = true;
                for (String e : p.emails()) if (!hit && (mine.contains(e.toLowerCase(Locale.ROOT)) || hay.contains(e.toLowerCase(Locale.ROOT)))) hit = true;
                if (hit) l.add(Json.obj("name", "person", "value", p.id(), "displayValue", p.name(), "category", 2L));
            }
            toks.put(d, l);
            return l;
        }

        String text(Dent d) {
            StringBuilder b = new StringBuilder(Objects.toString(d.title, "")).append('\n').append(Objects.toString(d.text, ""));
            for (Map<String, Object> t : tokens(d)) b.append('\n').append(t.get("displayValue"));
            for (Object v : d.deets.values()) if (v instanceof String) b.append('\n').append(v);
            return b.toString().toLowerCase(Locale.ROOT);
        }
    }

    static String phone(String p) {
        String digits = p.replaceAll("[^0-9]", "");
        return digits.length() > 8 ? digits.substring(digits.length() - 8) : digits;
    }

    // ---- filters (filter/Filter.java) ----

    static Map<String, Object> filter(String f) {
        if (f == null || f.isBlank()) return Json.obj("operation", "and", "conjuncts", new ArrayList<>());
        Map<String, Object> m = Json.parseObject(f);
        if (m == null) throw new IllegalArgumentException("bad filter");
        return m;
    }

    static boolean match(Object node, Dent d, Ctx c) {
        Map<String, Object> f = Json.map(node);
        if (f == null) return true;
        String op = Objects.toString(f.get("operation"), "");
        switch (op) {
            case "and":
                for (Object o : Json.list(f.get("conjuncts"))) if (!match(o, d, c)) return false;
                return true;
            case "or":
                for (Object o : Json.list(f.get("disjuncts"))) if (match(o, d, c)) return true;
                return false;
            case "not": return !match(f.get("operand"), d, c);
            case "inPeriod": return d.date >= Json.lng(f.get("from"), Long.MIN_VALUE) && d.date <= Json.lng(f.get("to"), Long.MAX_VALUE);
            case "inCategories": return Json.list(f.get("categories")).contains(d.category);
            case "inContentTypes": {
                List<Object> l = Json.list(f.get("contentTypes"));
                return l.contains(d.contentType) || d.actualContentType != null && l.contains(d.actualContentType);
            }
            case "inProviderTypes": {
                PType t = typeOf(d);
                for (Object o : Json.list(f.get("providerTypes"))) {
                    String s = String.valueOf(o);
                    if (s.equals(d.provider) || t != null && (s.equals(t.uuid) || s.equals(String.valueOf(t.id)) || s.equals(t.abbr))) return true;
                }
                return false;
            }
            case "inArea": {
                Double lat0 = Json.dbl(f.get("minLatitude")), lon0 = Json.dbl(f.get("minLongitude")), dl = Json.dbl(f.get("latitudeSpan")), dn = Json.dbl(f.get("longitudeSpan"));
                return d.lat != null && lat0 != null && lon0 != null && dl != null && dn != null && inArea(d.lat, d.lon, lat0, lon0, dl, dn);
            }
            case "inDentIds":
                for (Object o : Json.list(f.get("ids"))) if (Json.lng(o, -1) == d.id) return true;
                return false;
            case "inSearchTokens":
                for (Object o : Json.list(f.get("tokens"))) if (!tokenMatch(Json.map(o), d, c)) return false;
                return true;
            case "inTextTokens": {
                String text = c.text(d);
                for (Object o : Json.list(f.get("tokens"))) if (o != null && !text.contains(o.toString().toLowerCase(Locale.ROOT))) return false;
                return true;
            }
            default: return true;   // "error"/"unknown" leaves narrow nothing
        }
    }

    static boolean inArea(double lat, double lon, double lat0, double lon0, double dlat, double dlon) {
        if (lat < lat0 || lat > lat0 + dlat) return false;
        double span = dlon < 0 ? dlon + 360 : dlon;
        if (span >= 360) return true;
        double off = ((lon - lon0) % 360 + 360) % 360;
        return off <= span;
    }

    static boolean tokenMatch(Map<String, Object> t, Dent d, Ctx c) {
        if (t == null) return true;
        String name = Objects.toString(t.get("name"), ""), value = Json.str(t, "value"), disp = Json.str(t, "displayValue");
        if (value == null) value = disp;
        if (value == null) return true;
        if (name.equals("fts")) return c.text(d).contains(value.toLowerCase(Locale.ROOT));
        if (name.equals("tagUuid")) { name = "tag"; if (disp != null) value = disp; }
        if (name.equals("contact")) name = "person";
        if (name.equals("person")) value = c.alias(value);
        for (Map<String, Object> dt : c.tokens(d)) {
            if (!name.equals(dt.get("name"))) continue;
            String v = String.valueOf(dt.get("value"));
            if (v.equalsIgnoreCase(value) || name.equals("person") && c.alias(v).equals(value)) return true;
        }
        return false;
    }

    /** Dents of the account matching the filter, newest first; items tagged zynapp:hide only when the filter names that tag. */
    static List<Dent> select(Ctx c, Map<String, Object> f) { return select(c, f, Json.write(f).contains("zynapp:hide")); }

    static List<Dent> select(Ctx c, Map<String, Object> f, boolean hidden) {
        List<Dent> out = new ArrayList<>();
        for (Dent d : c.a.dents) if ((hidden || !d.hasToken("tag", "zynapp:hide")) && match(f, d, c)) out.add(d);
        out.sort((x, y) -> x.date != y.date ? Long.compare(y.date, x.date) : Long.compare(y.id, x.id));
        return out;
    }

    // ---- query family ----

    /** query/<s>/… in its four shapes (feed page, who/which list, raw get, Restorer). */
    static Object query(Ctx c, List<String> a) {
        if (a.size() >= 2 && (a.get(0).equals("who") || a.get(0).equals("which")) && a.get(1).equals("list")) {
            List<String> r = a.subList(2, a.size());
            String f = r.size() >= 4 ? r.get(0) : null;
            List<String> n = r.size() >= 4 ? r.subList(1, r.size()) : r;
            int off = n.size() > 0 ? parseInt(n.get(0), 0) : 0, cnt = n.size() > 1 ? parseInt(n.get(1), 64) : 64;
            List<Map<String, Object>> deets = deets(c, a.get(0).equals("who"), filter(f), n.size() > 2 ? n.get(2) : "time");
            return page(deets, off, cnt);
        }
        if (a.size() >= 3 && a.get(1).equals("get")) {
            Dent d = c.st.dent(c.a, parseLong(a.get(2)));
            if (d == null) return null;
            if (a.size() >= 4 && a.get(3).equals("raw")) {
                byte[] p = c.st.plain(d.digest);
                return Json.obj("content", Base64.getEncoder().encodeToString(p == null ? new byte[0] : p),
                        "contentType", d.actualContentType != null ? d.actualContentType : d.contentType);
            }
            return json(d, c);
        }
        if (a.isEmpty()) throw new IllegalArgumentException("filter expected");
        List<Dent> ds = select(c, filter(a.get(0)));
        int off = a.size() > 2 ? parseInt(a.get(1), 0) : 0;
        int cnt = a.size() > 2 ? parseInt(a.get(a.size() - 1), Integer.MAX_VALUE) : Integer.MAX_VALUE;
        List<Object> out = new ArrayList<>();
        for (Dent d : page(ds, off, cnt)) out.add(json(d, c));
        return out;
    }

    static <T> List<T> page(List<T> l, int off, int cnt) {
        int from = Math.max(0, Math.min(off, l.size()));
        int to = (int) Math.min(l.size(), (long) from + Math.max(0, cnt));
        return new ArrayList<>(l.subList(from, to));
    }

    static int parseInt(String s, int def) {
        try { return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Long.parseLong(s.trim()))); }
        catch (RuntimeException e) { return def; }
    }

    static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return -1; }
    }

    /** People (who) or tags (which) over the dents matching f (ui/feed/DeetEntry shape). */
    static List<Map<String, Object>> deets(Ctx c, boolean who, Map<String, Object> f, String order) {
        Set<String> names = who ? Set.of("person") : Set.of("tag", "artist", "playlist", "name", "event", "tagmalte");
        Map<String, Map<String, Object>> m = new LinkedHashMap<>();
        Map<String, Person> people = new HashMap<>();
        for (Person p : c.persons()) people.put(p.id(), p);
        for (Dent d : select(c, f)) {
            for (Map<String, Object> t : c.tokens(d)) {
                String n = String.valueOf(t.get("name")), v = String.valueOf(t.get("value"));
                if (!names.contains(n) || v.equalsIgnoreCase("zynapp:hide")) continue;
                if (who) v = c.alias(v);
                String key = n + "\u0000" + v.toLowerCase(Locale.ROOT);
                Map<String, Object> e = m.get(key);
                if (e == null) {
                    Person p = people.get(v);
                    String disp = p != null && p.name() != null ? p.name() : Objects.toString(t.get("displayValue"), v);
                    e = Json.obj("id", v, "displayName", disp, "abbreviatedName", abbreviate(disp), "fullName", disp, "deetName", n,
                            "deetCategory", Json.lng(t.get("category"), 1), "imageType", who ? "person" : "tag",
                            "partition", partition(disp), "phones", p == null ? List.of() : p.phones(),
                            "emails", p == null ? List.of() : p.emails(), "dentCount", 0L, "_latest", d.date);
                    m.put(key, e);
                }
                e.put("dentCount", (Long) e.get("dentCount") + 1);
                if (!e.containsKey("imageDigest") && d.contentType.startsWith("image/")) {
                    e.put("imageDigest", d.digest);
                    e.put("imageURL", c.url(d.digest));
                }
            }
        }
        List<Map<String, Object>> l = new ArrayList<>(m.values());
        Comparator<Map<String, Object>> alpha = Comparator.comparing((Map<String, Object> e) -> (String) e.get("partition"))
                .thenComparing(e -> ((String) e.get("displayName")).toLowerCase(Locale.ROOT));
        switch (order) {
            case "alphabetic" -> l.sort(alpha);
            case "count" -> l.sort(Comparator.comparing((Map<String, Object> e) -> -(Long) e.get("dentCount")).thenComparing(alpha));
            default -> l.sort(Comparator.comparing((Map<String, Object> e) -> -(Long) e.get("_latest")).thenComparing(alpha));
        }
        for (Map<String, Object> e : l) e.remove("_latest");
        if (order.equals("count")) for (Map<String, Object> e : l) e.put("partition", String.valueOf(e.get("dentCount")));   // the app reads it as a number
        return l;
    }

    static String partition(String name) {
        char ch = name == null || name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
        return ch >= 'A' && ch <= 'Z' || Character.isLetter(ch) ? String.valueOf(ch) : "#";
    }

    static String abbreviate(String name) {
        StringBuilder b = new StringBuilder();
        for (String w : Objects.toString(name, "").trim().split("\\s+"))
            if (!w.isEmpty() && b.length() < 2) b.append(Character.toUpperCase(w.charAt(0)));
        return b.toString();
    }

    /** getpersonindex / gettagindex: alphabetic partitions with offset and count. */
    static List<Object> index(Ctx c, boolean who, Map<String, Object> f) {
        List<Object> out = new ArrayList<>();
        String cur = null;
        int off = 0, n = 0, k = 0;
        for (Map<String, Object> e : deets(c, who, f, "alphabetic")) {
            String p = (String) e.get("partition");
            if (!p.equals(cur)) {
                if (cur != null) out.add(Json.obj("partition", cur, "offset", (long) off, "count", (long) n));
                cur = p; off = k; n = 0;
            }
            n++; k++;
        }
        if (cur != null) out.add(Json.obj("partition", cur, "offset", (long) off, "count", (long) n));
        return out;
    }

    static Object area(Ctx c, Map<String, Object> f) {
        double s = 90, w = 180, n = -90, e = -180;
        boolean any = false;
        for (Dent d : select(c, f)) {
            if (d.lat == null) continue;
            any = true;
            s = Math.min(s, d.lat); n = Math.max(n, d.lat); w = Math.min(w, d.lon); e = Math.max(e, d.lon);
        }
        return any ? Json.obj("south", s, "west", w, "north", n, "east", e) : new LinkedHashMap<>();
    }

    static Object time(Ctx c, Map<String, Object> f) {
        List<Dent> ds = select(c, f);
        if (ds.isEmpty()) return new LinkedHashMap<>();
        return Json.obj("start", ds.get(ds.size() - 1).date, "median", ds.get(ds.size() / 2).date, "end", ds.get(0).date);
    }

    /** querygroups/<s>/listenings/<F>: runs of music dents at most 30 min apart. */
    static Object groups(Ctx c, Map<String, Object> f) {
        Set<String> expanded = new HashSet<>();
        collectExpanded(f, expanded);
        List<Dent> music = new ArrayList<>();
        for (Dent d : select(c, f)) if (d.category.equals("music")) music.add(d);
        Collections.reverse(music);
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < music.size(); ) {
            int j = i + 1;
            while (j < music.size() && music.get(j).date - music.get(j - 1).date <= 1800) j++;
            List<Dent> run = music.subList(i, j);
            long start = run.get(0).date, stop = run.get(run.size() - 1).date;
            if (run.size() >= 2 && !expanded.contains(start + "+" + stop)) {
                Set<Object> images = new LinkedHashSet<>(), artists = new LinkedHashSet<>();
                for (Dent d : run) {
                    if (d.contentType.startsWith("image/") && images.size() < 4) images.add(d.digest);
                    for (Map<String, Object> t : d.tokens) if ("artist".equals(t.get("name"))) artists.add(t.get("value"));
                }
                out.add(Json.obj("start", start, "stop", stop, "count", (long) run.size(),
                        "imageDigests", new ArrayList<>(images), "artists", new ArrayList<>(artists)));
            }
            i = j;
        }
        return out;
    }

    private static void collectExpanded(Object node, Set<String> out) {
        if (node instanceof Map) {
            for (Object g : Json.list(((Map<?, ?>) node).get("expandedMusicSessions"))) out.add(String.valueOf(g));
            for (Object v : ((Map<?, ?>) node).values()) collectExpanded(v, out);
        } else if (node instanceof List) for (Object v : (List<?>) node) collectExpanded(v, out);
    }

    /** querytimeclusters/<s>/<blockStart>/<day|month|year|decade>/<F>/<zone>. */
    static Object timeClusters(Ctx c, long blockStart, String period, Map<String, Object> f, String zone) {
        ZoneId z;
        try { z = ZoneId.of(zone); } catch (RuntimeException e) { z = ZoneOffset.UTC; }
        ZonedDateTime b = Instant.ofEpochSecond(blockStart).atZone(z);
        ZonedDateTime end = switch (period) {
            case "month" -> b.plusMonths(1);
            case "year" -> b.plusYears(1);
            case "decade" -> b.plusYears(10);
            default -> b.plusDays(1);
        };
        Map<String, Map<String, Object>> cl = new TreeMap<>();
        for (Dent d : select(c, f)) {
            if (d.date < blockStart || d.date >= end.toEpochSecond()) continue;
            ZonedDateTime t = Instant.ofEpochSecond(d.date).atZone(z);
            int slot;
            ZonedDateTime st;
            switch (period) {
                case "month" -> { slot = t.getDayOfMonth() - 1; st = b.plusDays(slot); }
                case "year" -> { slot = t.getMonthValue() - 1; st = b.plusMonths(slot); }
                case "decade" -> { slot = t.getYear() - b.getYear(); st = b.plusYears(slot); slot = t.getYear() % 10; }
                default -> { slot = (int) Math.min(23, Duration.between(b, t).toHours()); st = b.plusHours(slot); }
            }
            String key = String.format("%04d%s", slot, d.category);
            Map<String, Object> e = cl.get(key);
            if (e == null) cl.put(key, e = Json.obj("slot", (long) slot, "time", st.toEpochSecond(), "category", d.category, "contentType", d.contentType, "count", 0L));
            e.put("count", (Long) e.get("count") + 1);
            if (!e.containsKey("imageDigest") && d.contentType.startsWith("image/")) { e.put("imageDigest", d.digest); e.put("imageURL", c.url(d.digest)); }
        }
        return Json.obj("dentClusters", new ArrayList<>(cl.values()));
    }

    /** querygeoclusters: grid clusters of about clusterRadius pixels inside the visible area. */
    static Object geoClusters(Ctx c, List<String> a) {
        double lat0 = Double.parseDouble(a.get(0)), lon0 = Double.parseDouble(a.get(1)), dlat = Double.parseDouble(a.get(2)), dlon = Double.parseDouble(a.get(3));
        Map<String, Object> f = filter(a.get(4));
        double w = Math.max(1, Double.parseDouble(a.get(5))), h = Math.max(1, Double.parseDouble(a.get(6))), r = Math.max(1, Double.parseDouble(a.get(7)));
        double span = dlon < 0 ? dlon + 360 : dlon;
        double cellLat = Math.max(1e-9, Math.abs(dlat) * 2 * r / h), cellLon = Math.max(1e-9, span * 2 * r / w);
        Map<String, List<Dent>> cells = new LinkedHashMap<>();
        for (Dent d : select(c, f)) {
            if (d.lat == null || !inArea(d.lat, d.lon, lat0, lon0, dlat, dlon)) continue;
            double off = ((d.lon - lon0) % 360 + 360) % 360;
            String key = (long) Math.floor((d.lat - lat0) / cellLat) + "/" + (long) Math.floor(off / cellLon) + "/" + d.category;
            cells.computeIfAbsent(key, k -> new ArrayList<>()).add(d);
        }
        List<Object> out = new ArrayList<>();
        for (List<Dent> l : cells.values()) {
            double sl = 0, sx = 0, sy = 0;
            List<Object> ids = new ArrayList<>();
            String img = null;
            for (Dent d : l) {
                sl += d.lat;
                sx += Math.cos(Math.toRadians(d.lon));
                sy += Math.sin(Math.toRadians(d.lon));
                ids.add(d.id);
                if (img == null && d.contentType.startsWith("image/")) img = d.digest;
            }
            Map<String, Object> sub = Json.obj("operation", "and", "conjuncts", List.of(f, Json.obj("operation", "inDentIds", "ids", ids)));
            out.add(Json.obj("location", Json.obj("latitude", sl / l.size(), "longitude", Math.toDegrees(Math.atan2(sy, sx))),
                    "category", l.get(0).category, "count", (long) l.size(), "imageDigest", img, "imageURL", c.url(img), "filter", sub));
        }
        return Json.obj("dentClusters", out);
    }

    /** queryproviders/<s>/<F>: dent counts per provider type. */
    static Object providers(Ctx c, Map<String, Object> f) {
        Map<PType, Long> n = new LinkedHashMap<>();
        for (Dent d : select(c, f)) {
            PType t = typeOf(d);
            if (t != null) n.merge(t, 1L, Long::sum);
        }
        List<Object> out = new ArrayList<>();
        n.forEach((t, k) -> {
            String icon = ICONS.get(t.abbr);
            out.add(Json.obj("id", String.valueOf(t.id), "imageDigest", icon, "imageURL", c.url(icon), "displayLabel", t.name, "dentCount", k));
        });
        return out;
    }

    /** getstatistics: per provider type [all, last 30 days, last 24 hours]. */
    static Object statistics(Ctx c) {
        long now = Store.now();
        Map<PType, long[]> n = new LinkedHashMap<>();
        for (Dent d : c.a.dents) {
            PType t = typeOf(d);
            if (t == null) continue;
            long[] s = n.computeIfAbsent(t, k -> new long[3]);
            s[0]++;
            if (d.uploaded > now - 30 * 86400L) s[1]++;
            if (d.uploaded > now - 86400L) s[2]++;
        }
        List<Object> out = new ArrayList<>();
        n.forEach((t, s) -> {
            String icon = ICONS.get(t.abbr);
            out.add(Json.obj("providerType", (long) t.id, "displayName", t.name, "imageDigest", icon, "imageURL", c.url(icon),
                    "statistics", List.of(s[0], s[1], s[2])));
        });
        return out;
    }

    /** The 20 most used visible tokens passing the test, as {category, name, value, displayValue}. */
    private static List<Object> ranked(Ctx c, java.util.function.Predicate<Map<String, Object>> test) {
        Map<String, Object[]> n = new LinkedHashMap<>();
        for (Dent d : c.a.dents) {
            if (d.hasToken("tag", "zynapp:hide")) continue;
            for (Map<String, Object> t : c.tokens(d))
                if (!"zynapp:hide".equals(t.get("value")) && test.test(t)) {
                    Object[] e = n.computeIfAbsent(t.get("name") + "\u0000" + String.valueOf(t.get("value")).toLowerCase(Locale.ROOT), k -> new Object[] {t, 0L});
                    e[1] = (Long) e[1] + 1;
                }
        }
        List<Object[]> l = new ArrayList<>(n.values());
        l.sort((x, y) -> Long.compare((Long) y[1], (Long) x[1]));
        List<Object> out = new ArrayList<>();
        for (Object[] e : page(l, 0, 20)) {
            Map<String, Object> t = Json.map(e[0]);
            out.add(Json.obj("category", Json.lng(t.get("category"), 1), "name", t.get("name"), "value", t.get("value"), "displayValue", t.get("displayValue")));
        }
        return out;
    }

    /** Autocomplete: tokens (tags, people, artists, …) with a word starting with the typed text; "tag" echoes the text. */
    static Object autocomplete(Ctx c, String typed) {
        String q = typed.toLowerCase(Locale.ROOT).trim();
        List<Object> out = ranked(c, t -> {
            String disp = String.valueOf(t.get("displayValue")).toLowerCase(Locale.ROOT);
            return disp.startsWith(q) || Arrays.stream(disp.split("[\\s:,.;/-]+")).anyMatch(w -> w.startsWith(q));
        });
        for (Object o : out) Json.map(o).put("tag", typed);
        return out;
    }

    /** getcommontags: the most used "tag" tokens. */
    static Object commonTags(Ctx c) { return ranked(c, t -> "tag".equals(t.get("name"))); }
}
