/*
 * Keeps up to ten saved sign-ins, each with its viewer and owner tokens, role, expiry and
 * appearance settings, as one AES-GCM encrypted JSON string in SharedPreferences. The constructor
 * decrypts and validates that string through restore(). Most changes build a new account list and
 * pass it to store(), which encrypts and commits before swapping the in-memory fields, so memory
 * moves only after a successful write. A generation counter rises whenever the active session's
 * tokens change or are dropped; callers capture it and pass it back as seen, so an operation
 * started under an older session is refused. After a failed restore, restoreUnavailable makes
 * store() refuse writes until a later restore succeeds.
 */
package com.minotor.tuvision.owner;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class SessionStore {
  /**
   * Enforced in save() and prepareSignIn() for new accounts, and in restore(), which rejects a
   * stored list longer than this.
   */
  static final int MAX_ACCOUNTS = 10;

  /**
   * Alias of the AndroidKeyStore AES key that key() creates on first use.
   */
  private static final String KEY = "tuvision.mobile.session.v2";

  /**
   * When a source is given, key() takes its key from here instead of AndroidKeyStore; the private
   * constructor passes null.
   */
  interface KeySource {
    SecretKey get() throws Exception;
  }

  /**
   * Immutable; every change builds a new instance and swaps it into the list with replace().
   */
  static final class Saved {
    final String id;
    final String viewer;
    final String owner;
    final String username;
    final String role;
    final long expiresAt;
    final boolean persistent;
    final String avatar;
    final String theme;
    final String language;

    Saved(String id, String viewer, String owner, String username, String role, long expiresAt, boolean persistent, String avatar, String theme, String language) {
      this.id = id;
      this.viewer = viewer;
      this.owner = owner;
      this.username = username;
      this.role = role;
      this.expiresAt = expiresAt;
      this.persistent = persistent;
      this.avatar = avatar;
      this.theme = theme;
      this.language = language;
    }

    /**
     * Example: a viewer-role account with a well-formed viewer token, empty owner token,
     * persistent false and expiresAt one millisecond in the past returns false.
     */
    boolean usable() {
      return valid(viewer)
          && validRoleTokens(role, owner)
          && (persistent || expiresAt > System.currentTimeMillis());
    }

    /**
     * Keeps identity and appearance but empties both tokens, zeroes expiry and clears persistence,
     * so usable() is false and json() reports needsLogin true.
     */
    Saved withoutTokens() {
      return new Saved(id, "", "", username, role, 0, false, avatar, theme, language);
    }

    JSONObject json(boolean secrets) throws Exception {
      JSONObject object = new JSONObject()
          .put("id", id)
          .put("username", username)
          .put("role", role)
          .put("avatar", avatar)
          .put("theme", theme)
          .put("language", language)
          .put("needsLogin", !usable());
      // Tokens, expiry and persistence are written only when secrets is true, which store() uses
      // for the encrypted copy; UI lists get json(false).
      if (secrets) {
        object.put("viewer", viewer)
            .put("owner", owner)
            .put("expiresAt", expiresAt)
            .put("persistent", persistent);
      }
      return object;
    }
  }

  private static SessionStore instance;
  private final Context context;
  private final KeySource keySource;
  private List<Saved> accounts = new ArrayList<>();
  /**
   * Empty means no account is selected, for example during sign-in after prepareSignIn().
   */
  private String active = "";
  /**
   * Account whose avatar, theme and language are shown; it can differ from active and stays set
   * while no account is active.
   */
  private String appearanceId = "";
  private int generation;
  /**
   * Set when the stored data could not be decrypted or parsed; list() and get() retry restore()
   * while it is set.
   */
  private boolean restoreUnavailable;

  SessionStore(Context context, KeySource keySource) {
    this.context = context;
    this.keySource = keySource;
    // Empties a separate preferences file named owner_session on every construction; this class
    // reads and writes only mobile_session.
    context.getSharedPreferences("owner_session", Context.MODE_PRIVATE).edit().clear().apply();
    restore();
  }

  /**
   * Holds the application context rather than the caller's; a singleton whose last restore failed
   * retries it on each call.
   */
  static synchronized SessionStore get(Context context) {
    if (instance == null) {
      instance = new SessionStore(context.getApplicationContext());
    } else if (instance.restoreUnavailable) {
      instance.restore();
    }
    return instance;
  }

  private SessionStore(Context context) {
    this(context, null);
  }

  private Saved find(String id) {
    for (Saved account : accounts) if (account.id.equals(id)) return account;
    return null;
  }

  private Saved selected() {
    return find(active);
  }

  /**
   * Only an account that still holds a viewer token is cleared, so a signed-out account does not
   * raise the generation on every read.
   */
  private void expire() {
    Saved selected = selected();
    if (selected != null && !selected.viewer.isEmpty() && !selected.usable()) clear();
  }

  synchronized int generation() {
    expire();
    return generation;
  }

  synchronized boolean matches(int seen) {
    expire();
    return generation == seen;
  }

  synchronized String viewer() {
    expire();
    Saved selected = selected();
    return selected == null ? "" : selected.viewer;
  }

  synchronized String owner() {
    expire();
    Saved selected = selected();
    return selected == null ? "" : selected.owner;
  }

  synchronized JSONObject profile() {
    expire();
    Saved selected = selected();
    try {
      // json(false) leaves out persistent, so it is added back for the active profile.
      return selected == null ? new JSONObject() : selected.json(false).put("persistent", selected.persistent);
    } catch (Exception error) {
      return new JSONObject();
    }
  }

  /**
   * Does not call expire(); when appearanceId matches no account, defaults come from
   * AccountAppearance and NativeText.
   */
  synchronized JSONObject appearanceProfile() {
    Saved appearance = find(appearanceId);
    try {
      return appearance == null
          ? new JSONObject()
              .put("avatar", AccountAppearance.defaultAvatar(context))
              .put("theme", AccountAppearance.defaultTheme(context))
              .put("language", NativeText.language(context))
          : appearance.json(false);
    } catch (Exception error) {
      return new JSONObject();
    }
  }

  synchronized JSONObject list() {
    if (restoreUnavailable) restore();
    expire();
    try {
      JSONArray array = new JSONArray();
      for (Saved account : accounts) array.put(account.json(false).put("active", account.id.equals(active)));
      return new JSONObject()
          .put("accounts", array)
          .put("limit", MAX_ACCOUNTS)
          .put("activeId", active)
          .put("appearanceId", appearanceId)
          .put("appearance", appearanceProfile())
          .put("storageUnavailable", restoreUnavailable);
    } catch (Exception error) {
      return new JSONObject();
    }
  }

  synchronized boolean selectAppearance(String id) throws Exception {
    Saved account = find(id);
    if (account == null) return false;
    // Keeps the active account and changes only the appearance; store() throws
    // IllegalStateException while storage is unavailable.
    store(accounts, active, id);
    NativeText.setLanguage(context, account.language);
    return true;
  }

  synchronized Saved snapshot(String id) {
    Saved account = find(id);
    return account == null || !account.usable() ? null : account;
  }

  synchronized String username(String id) {
    Saved account = find(id);
    return account == null ? "" : account.username;
  }

  synchronized void clear() {
    Saved selected = selected();
    if (selected != null) {
      // Strips tokens from the selected account; if the write fails, memory still takes the
      // stripped list so those tokens are not handed out again this run.
      List<Saved> cleared = replace(selected.withoutTokens());
      try {
        store(cleared, active);
      } catch (Exception ignored) {
        accounts = cleared;
      }
    }
    // Rises even when nothing is selected, so any captured generation becomes stale.
    generation++;
  }

  synchronized void clearDurably() throws Exception {
    Saved selected = selected();
    // Unlike clear(), a failed write propagates and exits before the increment, leaving memory and
    // generation unchanged.
    if (selected != null) store(replace(selected.withoutTokens()), active);
    generation++;
  }

  synchronized void clearIfCurrent(int seen) {
    if (generation == seen) clear();
  }

  synchronized void invalidate(String id, String viewerToken, int seen) {
    if (generation != seen) return;
    Saved account = find(id);
    // Acts only if the account still holds the exact token the caller used, so a failure for an
    // older token cannot wipe a newer sign-in.
    if (account == null || !account.viewer.equals(viewerToken)) return;
    List<Saved> invalidated = replace(account.withoutTokens());
    try {
      store(invalidated, active);
    } catch (Exception ignored) {
      accounts = invalidated;
    }
    // Invalidating a non-active account leaves the current session's generation alone.
    if (active.equals(id)) generation++;
  }

  /**
   * Swaps by id and keeps order: [A, B] with B' gives [A, B']; with a new C gives [A, B, C].
   */
  private List<Saved> replace(Saved next) {
    List<Saved> replaced = new ArrayList<>();
    boolean found = false;
    for (Saved account : accounts) {
      if (account.id.equals(next.id)) {
        replaced.add(next);
        found = true;
      } else {
        replaced.add(account);
      }
    }
    if (!found) replaced.add(next);
    return replaced;
  }

  synchronized void save(String viewer, String owner, String username, String role, long expiresAt, boolean persistent, int seen) throws Exception {
    // Same checks as usable(), plus a matching generation and available storage.
    if (restoreUnavailable || generation != seen || !valid(viewer) || !validRoleTokens(role, owner) || (!persistent && expiresAt <= System.currentTimeMillis())) {
      throw new Exception("Invalid session");
    }
    Saved existing = null;
    // Accounts are matched by username, so signing in again reuses the id and keeps that account's
    // avatar, theme and language.
    for (Saved account : accounts) if (account.username.equals(username)) { existing = account; break; }
    // With ten accounts saved, a new username is refused while an existing one can still be
    // refreshed.
    if (existing == null && accounts.size() >= MAX_ACCOUNTS) throw new Exception("Saved account limit");
    String id = existing == null ? UUID.randomUUID().toString() : existing.id;
    // A new account inherits the appearance currently shown, falling back to defaults for missing
    // fields.
    JSONObject fallback = appearanceProfile();
    Saved next = new Saved(
        id,
        viewer,
        owner,
        username,
        role,
        expiresAt,
        persistent,
        existing == null
            ? fallback.optString("avatar", AccountAppearance.defaultAvatar(context))
            : existing.avatar,
        existing == null
            ? fallback.optString("theme", AccountAppearance.defaultTheme(context))
            : existing.theme,
        existing == null
            ? fallback.optString("language", NativeText.language(context))
            : existing.language);
    // The saved account becomes both active and the appearance account.
    store(replace(next), id, id);
    NativeText.setLanguage(context, next.language);
    generation++;
  }

  synchronized boolean activate(String id, int seen) throws Exception {
    Saved account = find(id);
    if (generation != seen || account == null || !account.usable()) return false;
    store(accounts, id, id);
    NativeText.setLanguage(context, account.language);
    generation++;
    return true;
  }

  synchronized boolean prepareSignIn(String reauthenticateId) throws Exception {
    // An empty id means adding an account, allowed only below the limit; a non-empty id must name
    // a saved account.
    if ((!reauthenticateId.isEmpty() && find(reauthenticateId) == null)
        || (reauthenticateId.isEmpty() && accounts.size() >= MAX_ACCOUNTS)) {
      return false;
    }
    // Deselects the active account; the appearance goes to the account being re-authenticated, or
    // stays as it is for a new sign-in.
    store(accounts, "", reauthenticateId.isEmpty() ? appearanceId : reauthenticateId);
    generation++;
    return true;
  }

  synchronized boolean edit(String id, String avatar, String theme) throws Exception {
    Saved account = find(id);
    if (account == null
        || !AccountAppearance.valid(context, "avatars", avatar)
        || !AccountAppearance.valid(context, "themes", theme)) {
      return false;
    }
    store(replace(new Saved(account.id, account.viewer, account.owner, account.username, account.role, account.expiresAt, account.persistent, avatar, theme, account.language)), active);
    return true;
  }

  synchronized void language(String language) throws Exception {
    // Any value other than "en" or "es" is ignored without error.
    if (!language.equals("en") && !language.equals("es")) return;
    // Changes the appearance account's language, not necessarily the active account's; NativeText
    // is not updated here.
    Saved selected = find(appearanceId);
    if (selected == null) return;
    store(replace(new Saved(selected.id, selected.viewer, selected.owner, selected.username, selected.role, selected.expiresAt, selected.persistent, selected.avatar, selected.theme, language)), active);
  }

  synchronized boolean remove(String id) throws Exception {
    if (find(id) == null) return false;
    List<Saved> retained = new ArrayList<>();
    for (Saved account : accounts) if (!account.id.equals(id)) retained.add(account);
    boolean removedActive = active.equals(id);
    // Removing the active account deselects it and raises the generation; if it was also the
    // appearance account, store() moves the appearance to the new selection.
    store(retained, removedActive ? "" : active);
    if (removedActive) generation++;
    return true;
  }

  private void store(List<Saved> next, String selected) throws Exception {
    store(next, selected, appearanceId);
  }

  private void store(List<Saved> next, String selected, String appearance) throws Exception {
    try {
      if (restoreUnavailable) throw new Exception("Storage temporarily unavailable");
      boolean appearanceStillSaved = false;
      for (Saved account : next) if (account.id.equals(appearance)) appearanceStillSaved = true;
      // An appearance id absent from the new list follows selected, which may be empty.
      if (!appearanceStillSaved) appearance = selected;
      JSONArray array = new JSONArray();
      for (Saved account : next) array.put(account.json(true));
      JSONObject plaintext = new JSONObject()
          .put("version", 3)
          .put("activeId", selected)
          .put("appearanceId", appearance)
          .put("accounts", array);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Initialising without parameters lets the cipher choose a fresh IV; it is read back with
      // getIV() and stored before the ciphertext as "iv.ciphertext".
      cipher.init(Cipher.ENCRYPT_MODE, key());
      String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
      String encrypted = Base64.encodeToString(cipher.doFinal(plaintext.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
      // commit() writes synchronously and reports failure, which is turned into an exception
      // before memory is touched.
      if (!context.getSharedPreferences("mobile_session", Context.MODE_PRIVATE)
          .edit()
          .putString("encrypted", iv + "." + encrypted)
          .commit()) {
        throw new Exception("Storage unavailable");
      }
      accounts = new ArrayList<>(next);
      active = selected;
      appearanceId = appearance;
    } catch (Exception error) {
      // All failures, including unavailable storage, reach callers as IllegalStateException.
      throw new IllegalStateException("Could not store saved accounts", error);
    }
  }

  private Saved parse(JSONObject object, boolean legacy) throws Exception {
    String viewer = object.optString("viewer", "");
    String owner = object.optString("owner", "");
    String role = object.getString("role");
    String username = object.getString("username");
    // Username must be 3 to 64 of lowercase letters, digits, dot, underscore, at sign, space or
    // hyphen; role must be one of three values.
    if (!username.matches("[a-z0-9._@ -]{3,64}") || !role.matches("owner|admin|viewer")) {
      throw new Exception();
    }
    boolean persistent = object.optBoolean("persistent", false);
    long expiresAt = object.optLong("expiresAt", 0);
    // An account with malformed tokens or a lapsed non-persistent expiry is kept but signed out
    // rather than rejected.
    if (!viewer.isEmpty() && (!valid(viewer) || !validRoleTokens(role, owner)) || (!persistent && expiresAt <= System.currentTimeMillis())) {
      viewer = "";
      owner = "";
      persistent = false;
      expiresAt = 0;
    }
    // Non-version-3 data carries no id, so one is generated; any id must be 36 characters of
    // lowercase hex and hyphens.
    String id = legacy ? UUID.randomUUID().toString() : object.getString("id");
    if (!id.matches("[a-f0-9-]{36}")) throw new Exception();
    String avatar = object.optString("avatar", AccountAppearance.defaultAvatar(context));
    String theme = object.optString("theme", AccountAppearance.defaultTheme(context));
    if (!AccountAppearance.valid(context, "avatars", avatar)) {
      avatar = AccountAppearance.defaultAvatar(context);
    }
    if (!AccountAppearance.valid(context, "themes", theme)) {
      theme = AccountAppearance.defaultTheme(context);
    }
    // Any stored language other than "en" becomes "es"; the owner token is dropped whenever the
    // viewer token is empty.
    return new Saved(
        id, viewer, viewer.isEmpty() ? "" : owner, username, role, expiresAt,
        persistent, avatar, theme, "en".equals(object.optString("language", NativeText.language(context))) ? "en" : "es");
  }

  private synchronized void restore() {
    accounts = new ArrayList<>();
    active = "";
    appearanceId = "";
    restoreUnavailable = false;
    try {
      SharedPreferences preferences = context.getSharedPreferences("mobile_session", Context.MODE_PRIVATE);
      String encoded = preferences.getString("encrypted", "");
      // No stored string means no accounts and is not treated as a failure.
      if (encoded.isEmpty()) return;
      String[] parts = encoded.split("\\.");
      if (parts.length != 2) throw new Exception();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(),
          new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      JSONObject object = new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
      if (object.optInt("version", 0) == 3) {
        JSONArray array = object.getJSONArray("accounts");
        // More than ten entries or a repeated id rejects the whole stored list.
        if (array.length() > MAX_ACCOUNTS) throw new Exception();
        for (int index = 0; index < array.length(); index++) {
          Saved account = parse(array.getJSONObject(index), false);
          if (find(account.id) != null) throw new Exception();
          accounts.add(account);
        }
        active = object.optString("activeId", "");
        if (find(active) == null) active = "";
        appearanceId = object.optString("appearanceId", active);
        // An appearance id absent from the list falls back to the active id.
        if (find(appearanceId) == null) appearanceId = active;
      } else {
        // Data without version 3 is read as a single account, made active, and rewritten at once
        // in the version 3 layout.
        Saved legacy = parse(object, true);
        accounts.add(legacy);
        active = legacy.id;
        store(accounts, active, active);
      }
      Saved appearance = find(appearanceId);
      if (appearance != null) NativeText.setLanguage(context, appearance.language);
    } catch (Exception ignored) {
      accounts.clear();
      active = "";
      appearanceId = "";
      restoreUnavailable = true;
      generation++;
    }
  }

  private static boolean valid(String token) {
    return token != null && token.matches("[A-Za-z0-9_-]{43}");
  }

  /**
   * Owner and admin need a well-formed owner token, viewer needs an empty one, and any other role
   * fails.
   */
  static boolean validRoleTokens(String role, String owner) {
    if (role == null || owner == null) return false;
    if (role.equals("owner") || role.equals("admin")) return valid(owner);
    return role.equals("viewer") && owner.isEmpty();
  }

  private SecretKey key() throws Exception {
    if (keySource != null) return keySource.get();
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // Loading with null is required before an AndroidKeyStore can be queried.
    store.load(null);
    if (!store.containsAlias(KEY)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(KEY, null);
  }
}
