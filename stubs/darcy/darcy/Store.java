/*
 * Darcy stub: the state of the stand-in for the app's Darcy backend, which can't be had.
 * Accounts, devices, sign-in sessions, uploaded dents and their encrypted blobs, kept in memory
 * and, when a state folder is given, saved to it (state.ser plus blobs/<digest>).
 */
package darcy;

import java.io.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Store implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One user account; anonymous (mail == null) until upgradeaccount. */
    static final class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        String id = UUID.randomUUID().toString();
        String mixpanelId = UUID.randomUUID().toString();
        String mail, anonDevice;
        byte[] salt, pwHash;
        String plan = "free";          // only DarcyStub.setPlan (test code) changes this
        String pinSecret;              // Base64(SHA-256(pin)) from credentials type -3
        long resetRequested;
        final Map<String, Object> prefs = new LinkedHashMap<>();
        final Map<Integer, List<Map<String, Object>>> credentials = new TreeMap<>();
        final List<Dent> dents = new ArrayList<>();
        final Map<String, Map<String, Object>> topics = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> ztags = new LinkedHashMap<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
        final List<Map<String, Object>> providers = new ArrayList<>();
        final Map<String, String> personAlias = new HashMap<>();
        final List<Map<String, Object>> events = new ArrayList<>();
        final Map<String, Object> providerParameters = new LinkedHashMap<>();
    }

    /** One uploaded item. */
    static final class Dent implements Serializable {
        private static final long serialVersionUID = 1L;
        long id, date, uploaded = now(), size;
        String extId, provider, originator, contentType, actualContentType, category, digest, title, text;
        Double lat, lon, aspectRatio;
        Boolean outbound;
        String person;                 // contact dents: name, phones and emails live in deets
        final List<String> phones = new ArrayList<>(), emails = new ArrayList<>();
        /** Search tokens: {name, value, displayValue, category(1 manual, 2 automatic)}. */
        final List<Map<String, Object>> tokens = new ArrayList<>();
        final Map<String, Object> deets = new LinkedHashMap<>();

        boolean hasToken(String name, String value) {
            for (Map<String, Object> t : tokens)
                if (name.equals(t.get("name")) && value.equalsIgnoreCase(String.valueOf(t.get("value")))) return true;
            return false;
        }

        void addToken(String name, String value, String display, int cat) {
            if (!hasToken(name, value))
                tokens.add(Json.obj("name", name, "value", value, "displayValue", display == null ? value : display, "category", cat));
        }

        boolean removeToken(String name, String value) {
            return tokens.removeIf(t -> name.equals(t.get("name")) && value.equalsIgnoreCase(String.valueOf(t.get("value"))));
        }
    }

    /** A device that attached to an account; its id is the deviceUuid the app signs in with. */
    static final class Device implements Serializable {
        private static final long serialVersionUID = 1L;
        String accountId, androidId, deviceToken, firebaseToken;
    }

    /** A sign-in session (token → account, device). */
    static final class Session implements Serializable {
        private static final long serialVersionUID = 1L;
        String accountId, device, challenge;
        boolean unlocked;
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> mailIndex = new HashMap<>();       // lower-case mail → account id
    final Map<String, String> anonIndex = new HashMap<>();       // ANDROID_ID → anonymous account id
    final Map<String, Device> devices = new HashMap<>();         // deviceUuid → device
    final Map<String, Session> sessions = new HashMap<>();
    final List<Map<String, Object>> handshakes = new ArrayList<>();
    final byte[] urlKey = new byte[32];
    long nextDentId = 1000, nextId = 1;

    transient File dir;
    private transient Map<String, byte[]> memBlobs;

    static long now() { return System.currentTimeMillis() / 1000; }

    static Store open(File dir) throws IOException {
        Store st = null;
        if (dir != null) {
            new File(dir, "blobs").mkdirs();
            File f = new File(dir, "state.ser");
            if (f.isFile()) {
                try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)))) {
                    st = (Store) in.readObject();
                } catch (ClassNotFoundException | InvalidClassException e) {
                    System.err.println("darcy stub: ignoring unreadable " + f + ": " + e);
                }
            }
        }
        if (st == null) {
            st = new Store();
            new SecureRandom().nextBytes(st.urlKey);
        }
        st.dir = dir;
        st.memBlobs = new HashMap<>();
        return st;
    }

    void save() {
        if (dir == null) return;
        File tmp = new File(dir, "state.ser.tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeObject(this);
        } catch (IOException e) {
            System.err.println("darcy stub: saving state failed: " + e);
            return;
        }
        if (!tmp.renameTo(new File(dir, "state.ser"))) System.err.println("darcy stub: could not replace state.ser");
    }

    // ---- accounts and sessions ----

    Account accountOf(Session s) { return s == null ? null : accounts.get(s.accountId); }

    Account anonymous(String androidId) {
        Account a = accounts.get(anonIndex.get(androidId));
        if (a == null) {
            a = new Account();
            a.anonDevice = androidId;
            accounts.put(a.id, a);
            anonIndex.put(androidId, a.id);
        }
        return a;
    }

    String newSession(Account a, String device) {
        Session s = new Session();
        s.accountId = a.id;
        s.device = device;
        String token = UUID.randomUUID().toString();
        sessions.put(token, s);
        return token;
    }

    /** Finds an account by session token, deviceUuid, account id or mail. */
    Account find(String key) {
        if (key == null) return null;
        if (sessions.containsKey(key)) return accountOf(sessions.get(key));
        if (devices.containsKey(key)) return accounts.get(devices.get(key).accountId);
        if (accounts.containsKey(key)) return accounts.get(key);
        return accounts.get(mailIndex.get(key.toLowerCase(Locale.ROOT)));
    }

    void setPassword(Account a, byte[] pw) {
        a.salt = new byte[16];
        new SecureRandom().nextBytes(a.salt);
        a.pwHash = hash(a.salt, pw);
    }

    boolean checkPassword(Account a, byte[] pw) {
        return a.pwHash != null && MessageDigest.isEqual(a.pwHash, hash(a.salt, pw));
    }

    private static byte[] hash(byte[] salt, byte[] pw) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(pw);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    void removeAccount(Account a) {
        accounts.remove(a.id);
        if (a.mail != null) mailIndex.remove(a.mail.toLowerCase(Locale.ROOT));
        anonIndex.values().remove(a.id);
        devices.values().removeIf(d -> d.accountId.equals(a.id));
        sessions.values().removeIf(s -> s.accountId.equals(a.id));
    }

    // ---- dents ----

    Dent dent(Account a, long id) {
        for (Dent d : a.dents) if (d.id == id) return d;
        return null;
    }

    Dent dentByExt(Account a, String provider, String originator, String extId) {
        for (Dent d : a.dents)
            if (Objects.equals(d.extId, extId) && Objects.equals(d.provider, provider) && Objects.equals(d.originator, originator)) return d;
        return null;
    }

    // ---- blobs: convergent encryption, stored and served as ciphertext ----

    /** Stores AES-CBC(key=sha512[32:64], iv=sha512[16:32], plain) and returns its digest. */
    String putBlob(byte[] plain) {
        byte[] sha = sha512(plain);
        String digest = Base64.getUrlEncoder().withoutPadding().encodeToString(sha);
        if (blob(digest) == null) {
            byte[] enc = crypt(Cipher.ENCRYPT_MODE, sha, plain);
            if (dir == null) memBlobs.put(digest, enc);
            else {
                try { Files.write(new File(new File(dir, "blobs"), digest).toPath(), enc); }
                catch (IOException e) { throw new UncheckedIOException(e); }
            }
        }
        return digest;
    }

    /** The stored (encrypted) bytes, or null. */
    byte[] blob(String digest) {
        if (digest == null || !digest.matches("[A-Za-z0-9_-]{20,100}={0,2}")) return null;
        digest = digest.replace("=", "");
        if (dir == null) return memBlobs.get(digest);
        File f = new File(new File(dir, "blobs"), digest);
        try { return f.isFile() ? Files.readAllBytes(f.toPath()) : null; }
        catch (IOException e) { return null; }
    }

    /** Decrypted content of a blob, or null. */
    byte[] plain(String digest) {
        byte[] enc = blob(digest);
        if (enc == null) return null;
        try { return crypt(Cipher.DECRYPT_MODE, Base64.getUrlDecoder().decode(digest.replace("=", "")), enc); }
        catch (RuntimeException e) { return null; }
    }

    static byte[] sha512(byte[] b) {
        try { return MessageDigest.getInstance("SHA-512").digest(b); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static byte[] crypt(int mode, byte[] sha, byte[] in) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(Arrays.copyOfRange(sha, 32, 64), "AES"), new IvParameterSpec(Arrays.copyOfRange(sha, 16, 32)));
            return c.doFinal(in);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    long blobBytes(Account a) {
        long n = 0;
        Set<String> seen = new HashSet<>();
        for (Dent d : a.dents) if (d.digest != null && seen.add(d.digest)) n += d.size;
        return n;
    }
}
