/*
 * Pushes a player's third-party account bindings to a TA user property, but only when a login, a
 * completed query request and a parsed query result all belong to the same session. startSession
 * opens a LoginSession for a supported channel. onLoginSession adds the Bamboo user id,
 * runWithBindingSync marks its request synced once the action returns true, and onQuerySucceeded
 * stores a parsed snapshot. Each of those steps calls syncBindingInfo under one lock, so the last
 * one to arrive triggers the write, whatever their order. The write is skipped when the cache
 * already holds the same payload and hash. The generation and request counters, together with
 * session matching, make callbacks from an earlier session or a replaced request do nothing.
 */
package com.welnevia;

import app.cps.PrefsStore;
import log.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binding info sync state machine.
 */
final class BindingInfoSync {

    /**
     * Log tag used for every message in this class.
     */
    static final String TAG = "BindingInfoSync";

    /**
     * Key prefixes: payloadKeyFor(42) gives "BindingInfoPayload_42", and appliedKeyFor(42, "ta1")
     * gives "BindingInfoApplied_42_ta1". The payload is kept per Bamboo user, while the applied
     * hash is kept per user and TA account.
     */
    private static final String BINDING_CACHE_KEY_PREFIX = "BindingInfoPayload_";
    private static final String APPLIED_HASH_KEY_PREFIX = "BindingInfoApplied_";

    /**
     * Third-platform ids that can open a session. Any other id, including null, makes startSession
     * and onLoginSession drop the call.
     */
    private static final List<String> supportedChannels = Collections.unmodifiableList(
            Arrays.asList("renralix", "renralix_gf", "renralix_taptap"));

    /**
     * Guards generation, requestSequence, session, pendingSync and queryResult.
     */
    private final Object lock = new Object();
    private final BindingCache cacheStore;
    private final TaUserSetter userSetter;

    /**
     * Raised by startSession and invalidate; its value becomes the epoch of the next session.
     */
    private long generation;
    /**
     * Raised for each synced runWithBindingSync call and by invalidate. A finishing request
     * compares its own number with this to learn whether it has been replaced.
     */
    private long requestSequence;
    private LoginSession session;
    private PendingSync pendingSync;
    private BindingSnapshot queryResult;

    /**
     * The default wiring stores the cache in PrefsStore, where a missing key reads back as "", and
     * uploads through the analytics SDK's taUserSet.
     */
    BindingInfoSync() {
        this(new BindingCache() {
            @Override
            public String loadBindingHash(int currentPlayerId, String taAccountId) {
                return PrefsStore.getString2(
                        appliedKeyFor(currentPlayerId, taAccountId), "");
            }

            @Override
            public String loadBindingInfo(int currentPlayerId) {
                return PrefsStore.getString2(payloadKeyFor(currentPlayerId), "");
            }

            @Override
            public void saveBindingInfo(int currentPlayerId, String bindingInfoJson) {
                PrefsStore.putString2(payloadKeyFor(currentPlayerId), bindingInfoJson);
            }

            @Override
            public void saveBindingHash(int currentPlayerId,
                                        String taAccountId,
                                        String bindingHash) {
                PrefsStore.putString2(
                        appliedKeyFor(currentPlayerId, taAccountId),
                        bindingHash);
            }
        }, new TaUserSetter() {
            @Override
            public boolean taUserSet(JSONObject properties) {
                return BindingInfoSync.sendUserSet(properties);
            }
        });
    }

    /**
     * Lets the cache and the uploader be supplied from outside.
     */
    BindingInfoSync(BindingCache cacheStore, TaUserSetter userSetter) {
        this.cacheStore = cacheStore;
        this.userSetter = userSetter;
    }

    /** Invalidates all in-flight and cached state. */
    void invalidate() {
        // Clearing session alone already makes in-flight requests stale. Raising the counters also
        // gives the next session a new epoch.
        synchronized (lock) {
            generation++;
            requestSequence++;
            session = null;
            pendingSync = null;
            queryResult = null;
        }
    }

    /**
     * Runs the query action and, when it succeeds for the current session, syncs binding info.
     * Without a logged-in session or TA account id the action still runs, but nothing is synced.
     */
    void runWithBindingSync(String taAccountId, SyncAction syncAction) {
        // A null action is neither run nor tracked.
        if (syncAction == null) {
            return;
        }
        long syncEpoch = -1L;
        long syncSequence = -1L;
        boolean shouldSync;
        synchronized (lock) {
            // Syncing needs a session with a login user id above 0 and a non-empty TA account id.
            // Otherwise the action runs and its result is ignored.
            shouldSync = session != null
                    && LoginSession.getLoginUserId(session) > 0
                    && !isBlank(taAccountId);
            if (shouldSync) {
                syncEpoch = LoginSession.getEpoch(session);
                // The pre-increment gives a fresh sequence number and replaces any older
                // pendingSync. An earlier call that finishes later then fails isPendingCurrent and
                // is discarded.
                syncSequence = ++requestSequence;
                pendingSync = new PendingSync(syncSequence, taAccountId);
            }
        }
        // The action runs outside the lock, so callbacks it triggers, such as onQuerySucceeded,
        // can take the lock. A query result that arrives during run() waits, because the pending
        // request is not yet marked synced.
        if (!shouldSync) {
            syncAction.run();
            return;
        }
        boolean querySucceeded;
        try {
            querySucceeded = syncAction.run();
        } catch (Throwable error) {
            // A throwing action clears only its own pending request, leaves any newer one alone,
            // and then rethrows.
            synchronized (lock) {
                if (isPendingCurrent(syncEpoch, syncSequence)) {
                    pendingSync = null;
                }
            }
            throw error;
        }
        synchronized (lock) {
            // The result is discarded if the session or the pending request changed while the
            // action ran.
            if (!isPendingCurrent(syncEpoch, syncSequence)) {
                return;
            }
            if (!querySucceeded) {
                pendingSync = null;
                return;
            }
            // Marking the request synced is only one precondition; the write still waits for the
            // login id and the query result.
            PendingSync.setSynced(pendingSync, true);
            syncBindingInfo();
        }
    }

    /**
     * Stores the Bamboo user id from the login callback and triggers sync by current state.
     *
     * @param loginUserId     Bamboo user id of the login
     * @param startUserId     Current startup user id
     * @param taAccountId     Current TA account id
     * @param thirdPlatformId Third-party platform id
     */
    void onLoginSession(int loginUserId,
                        int startUserId,
                        String taAccountId,
                        String thirdPlatformId) {
        synchronized (lock) {
            // The login is accepted only if it matches the start user id and TA account id the
            // session was opened with; that match also guarantees session is non-null below.
            if (!isSupportedChannel(thirdPlatformId)
                    || loginUserId <= 0
                    || !isSessionMatch(startUserId, taAccountId)) {
                Logger.info(TAG, "drop unmatched Bamboo login session");
                return;
            }
            LoginSession.setLoginUserId(session, loginUserId);
            syncBindingInfo();
        }
    }

    /**
     * Starts a lifecycle. A new lifecycle invalidates old merged state and requests.
     *
     * @param startUserId     Current startup user id
     * @param taAccountId     Current TA account id
     * @param thirdPlatformId Third-party platform id
     */
    void startSession(int startUserId,
                      String taAccountId,
                      String thirdPlatformId) {
        synchronized (lock) {
            // Old state is cleared before validation, so a rejected call still ends the previous
            // session and leaves no session at all.
            generation++;
            session = null;
            pendingSync = null;
            queryResult = null;
            if (!isSupportedChannel(thirdPlatformId)
                    || startUserId <= 0
                    || isBlank(taAccountId)) {
                return;
            }
            // The session's epoch is the generation value just raised, which marks it as a
            // different lifecycle from every earlier one.
            session = new LoginSession(generation, startUserId, taAccountId);
        }
    }

    /**
     * Generates an immutable query snapshot.
     *
     * @param startUserId  Current startup user id
     * @param taAccountId  TA account id included in query
     * @param responseBody Raw response JSON returned by the server
     */
    void onQuerySucceeded(int startUserId,
                          String taAccountId,
                          String responseBody) {
        BindingSnapshot snapshot;
        try {
            // Parsing happens outside the lock. On a parse failure only a log line is written, and
            // any earlier queryResult stays.
            snapshot = parseBindingResponse(responseBody);
        } catch (Exception e) {
            Logger.error(TAG, "query parse failed: " + e.getClass().getSimpleName());
            return;
        }
        synchronized (lock) {
            if (!isSessionMatch(startUserId, taAccountId)) {
                Logger.info(TAG, "drop stale query response");
                return;
            }
            // A newer matching response replaces the earlier snapshot.
            queryResult = snapshot;
            Logger.info(TAG, "query success: bindingCount=" + snapshot.getBindingCount());
            syncBindingInfo();
        }
    }

    /**
     * Logs a query failure for the current session.
     *
     * @param startUserId Current startup user id
     * @param taAccountId TA account id included in query
     * @param code        Error code
     */
    void onQueryFailed(int startUserId,
                       String taAccountId,
                       int code) {
        synchronized (lock) {
            if (!isSessionMatch(startUserId, taAccountId)) {
                return;
            }
            // A failure only logs; it clears neither queryResult nor pendingSync.
            Logger.warn(TAG, "query failed: code=" + code);
        }
    }

    static boolean isSupportedChannel(String thirdPlatformId) {
        return supportedChannels.contains(thirdPlatformId);
    }

    static String payloadKeyFor(int currentPlayerId) {
        return BINDING_CACHE_KEY_PREFIX + currentPlayerId;
    }

    static String appliedKeyFor(int currentPlayerId, String taAccountId) {
        return APPLIED_HASH_KEY_PREFIX
                + currentPlayerId
                + "_"
                + taAccountId;
    }

    /** Parses server data and normalizes it into a stable binding snapshot. */
    static BindingSnapshot parseBindingResponse(String responseBody) throws Exception {
        // The response code must be a JSON number equal to 0, so a string "0" is rejected. data
        // must be an array, and a single bad item rejects the whole response rather than being
        // skipped.
        JSONObject root = new JSONObject(responseBody);
        Object code = root.opt("code");
        if (!(code instanceof Number) || ((Number) code).intValue() != 0) {
            throw new JSONException("response code is not success");
        }
        Object data = root.opt("data");
        if (!(data instanceof JSONArray)) {
            throw new JSONException("response data is not array");
        }
        JSONArray dataArray = (JSONArray) data;
        List<ThirdPartyBinding> bindings = new ArrayList<ThirdPartyBinding>();
        for (int i = 0; i < dataArray.length(); i++) {
            Object item = dataArray.opt(i);
            if (!(item instanceof JSONObject)) {
                throw new JSONException("binding item is not object");
            }
            JSONObject object = (JSONObject) item;
            Object channel = object.opt("third_plat");
            Object openId = object.opt("open_id");
            // Reject fields with invalid types instead of converting them.
            if (!(channel instanceof String) || !(openId instanceof String)) {
                throw new JSONException("binding item field type is invalid");
            }
            String normalizedChannel = (String) channel;
            String normalizedOpenId = (String) openId;
            // Reject records with blank fields.
            if (normalizedChannel.trim().isEmpty() || normalizedOpenId.trim().isEmpty()) {
                throw new JSONException("binding item field is empty");
            }
            bindings.add(new ThirdPartyBinding(normalizedChannel, normalizedOpenId));
        }
        // Sorting by channel and then openId makes the output independent of server order. It also
        // puts duplicates next to each other, so one comparison with the previous item removes
        // them: [b/2, a/1, b/2] becomes a/1, b/2 with count 2.
        bindings.sort(Comparator
                .comparing((ThirdPartyBinding item) -> item.channel)
                .thenComparing(item -> item.openId));

        JSONArray bindingInfo = new JSONArray();
        ThirdPartyBinding previous = null;
        for (ThirdPartyBinding binding : bindings) {
            if (previous != null
                    && previous.channel.equals(binding.channel)
                    && previous.openId.equals(binding.openId)) {
                continue;
            }
            bindingInfo.put(new JSONObject(toBindingJson(binding)));
            previous = binding;
        }
        // The hash covers exactly the string that gets cached and uploaded, so equal binding sets
        // give equal hashes.
        String bindingInfoJson = bindingInfo.toString();
        return new BindingSnapshot(
                bindingInfoJson,
                sha256Hex(bindingInfoJson),
                bindingInfo.length());
    }

    /**
     * Writes binding info to the TA user properties once login, pending sync and query result are
     * all ready, skipping data that matches the cache.
     */
    private void syncBindingInfo() {
        // Each guard returns silently; a later trigger retries once the missing piece arrives.
        if (session == null || LoginSession.getLoginUserId(session) <= 0) {
            return;
        }
        if (pendingSync == null || !PendingSync.isSynced(pendingSync) || queryResult == null) {
            return;
        }
        int currentPlayerId = LoginSession.getLoginUserId(session);
        String taAccountId = PendingSync.getTaAccountId(pendingSync);
        String cachedBindingInfo;
        String cachedHash;
        try {
            // If the cache cannot be read, nothing is written.
            cachedBindingInfo = cacheStore.loadBindingInfo(currentPlayerId);
            cachedHash = cacheStore.loadBindingHash(currentPlayerId, taAccountId);
        } catch (Exception e) {
            Logger.error(TAG, "read binding cache failed: " + e.getClass().getSimpleName());
            return;
        }
        // A change is either a payload that differs for this user or a missing or different hash
        // for this TA account. Before the first write both read back as "", so the first write
        // always goes out. The same payload under a new TA account is sent again because that
        // account's hash key is still empty.
        boolean changed = !queryResult.getBindingInfo().equals(cachedBindingInfo)
                || !queryResult.getBindingHash().equals(cachedHash);
        if (!changed) {
            Logger.info(TAG, "skip unchanged binding info");
            return;
        }
        JSONObject properties;
        try {
            properties = queryResult.toUserJson(currentPlayerId);
        } catch (JSONException e) {
            Logger.error(TAG, "build user properties failed");
            return;
        }
        boolean written;
        try {
            // If the setter returns false or throws, the cache is not saved, so the next trigger
            // tries the upload again.
            written = userSetter.taUserSet(properties);
        } catch (Exception e) {
            Logger.error(TAG, "taUserSet failed: " + e.getClass().getSimpleName());
            return;
        }
        if (!written) {
            return;
        }
        Logger.info(TAG, "taUserSet binding_info dispatched: bamboo_user_id="
                + currentPlayerId
                + ", ta_account_id=" + taAccountId
                + ", bindingCount=" + queryResult.getBindingCount()
                + ", bindingInfo=" + queryResult.getBindingInfo());

        // The cache is saved only after a successful dispatch. A save failure is just logged, so
        // the same data may be sent again on the next trigger.
        try {
            cacheStore.saveBindingInfo(currentPlayerId, queryResult.getBindingInfo());
            cacheStore.saveBindingHash(
                    currentPlayerId,
                    taAccountId,
                    queryResult.getBindingHash());
        } catch (Exception e) {
            Logger.error(TAG, "save binding cache failed: " + e.getClass().getSimpleName());
        }
    }

    /** Normalized binding info of one query, with its hash and count. */
    static final class BindingSnapshot {
        /**
         * bindingInfo holds the sorted, deduplicated JSON array text; bindingHash is its SHA-256
         * hex digest; bindingCount is the array length after deduplication.
         */
        private final String bindingInfo;
        private final String bindingHash;
        private final int bindingCount;

        BindingSnapshot(String bindingInfo, String bindingHash, int bindingCount) {
            this.bindingInfo = bindingInfo;
            this.bindingHash = bindingHash;
            this.bindingCount = bindingCount;
        }

        String getBindingInfo() {
            return bindingInfo;
        }

        String getBindingHash() {
            return bindingHash;
        }

        int getBindingCount() {
            return bindingCount;
        }

        /** Builds the TA user-property body with `binding_info` and `bamboo_user_id`. */
        JSONObject toUserJson(int currentPlayerId) throws JSONException {
            // The stored text is parsed back into a JSONArray, so binding_info is sent as an array
            // rather than a string.
            JSONObject userData = new JSONObject();
            userData.put("bamboo_user_id", currentPlayerId);
            userData.put("binding_info", new JSONArray(bindingInfo));
            return userData;
        }
    }

    /** One third-party account binding, used only for deterministic sorting and deduplication. */
    private static final class ThirdPartyBinding {
        private final String channel;
        private final String openId;

        private ThirdPartyBinding(String channel, String openId) {
            this.channel = channel;
            this.openId = openId;
        }
    }

    /** Local cache of binding info per Bamboo user and its applied hash per TA account. */
    interface BindingCache {
        /**
         * In the default wiring, missing values load as "", and that is what makes syncBindingInfo
         * treat a first sync as changed.
         */
        String loadBindingHash(int currentPlayerId, String taAccountId);

        String loadBindingInfo(int currentPlayerId);

        void saveBindingInfo(int currentPlayerId, String bindingInfoJson);

        void saveBindingHash(int currentPlayerId, String taAccountId, String bindingHash);
    }

    /** Writer that uploads binding info to the TA user-property system. */
    interface TaUserSetter {
        boolean taUserSet(JSONObject properties);
    }

    /** Request that must still be current before applying one query result. */
    private static final class PendingSync {
        /**
         * synced starts false and becomes true only when this request's action returns true.
         */
        private final long sequence;
        private final String taAccountId;
        private boolean synced;

        private PendingSync(long sequence, String taAccountId) {
            this.sequence = sequence;
            this.taAccountId = taAccountId;
        }

        static long getSequence(PendingSync pendingSync) {
            return pendingSync.sequence;
        }

        static boolean isSynced(PendingSync pendingSync) {
            return pendingSync.synced;
        }

        static String getTaAccountId(PendingSync pendingSync) {
            return pendingSync.taAccountId;
        }

        static void setSynced(PendingSync pendingSync, boolean synced) {
            pendingSync.synced = synced;
        }
    }

    /** Session boundary, used to reject async callbacks from a different lifecycle. */
    private static final class LoginSession {
        private final long epoch;
        private final int startUserId;
        private final String taAccountId;
        /**
         * Stays 0 until a matching onLoginSession call, and no sync happens while it is 0.
         */
        private int loginUserId;

        private LoginSession(long epoch, int startUserId, String taAccountId) {
            this.epoch = epoch;
            this.startUserId = startUserId;
            this.taAccountId = taAccountId;
        }

        static long getEpoch(LoginSession loginSession) {
            return loginSession.epoch;
        }

        static int getStartUserId(LoginSession loginSession) {
            return loginSession.startUserId;
        }

        static String getTaAccountId(LoginSession loginSession) {
            return loginSession.taAccountId;
        }

        static int getLoginUserId(LoginSession loginSession) {
            return loginSession.loginUserId;
        }

        static void setLoginUserId(LoginSession loginSession, int loginUserId) {
            loginSession.loginUserId = loginUserId;
        }
    }

    /** Query action; returns whether it succeeded. */
    interface SyncAction {
        /**
         * True means the query succeeded and its result may be applied.
         */
        boolean run();
    }

    /** Returns whether the same request created in the current session is still present. */
    private boolean isPendingCurrent(long pendingEpoch, long pendingSequence) {
        // Both the session epoch and the request sequence must match, so a request fails this
        // check after a new session starts or after a newer request replaces it.
        return session != null
                && LoginSession.getEpoch(session) == pendingEpoch
                && pendingSync != null
                && PendingSync.getSequence(pendingSync) == pendingSequence;
    }

    /** Returns whether the Bamboo identity and third-party account are from the same lifecycle. */
    private boolean isSessionMatch(int startUserId,
                                   String taAccountId) {
        // The session's TA account id is never null, because startSession rejects blank ids, so
        // equals is called on a non-null value.
        return session != null
                && LoginSession.getStartUserId(session) == startUserId
                && LoginSession.getTaAccountId(session).equals(taAccountId);
    }

    /**
     * Only null and "" count as blank; a whitespace-only id passes here, unlike the trimmed check
     * used in parsing.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isEmpty();
    }

    /** Unified JSON form: fields are alphabetically ordered. */
    private static String toBindingJson(ThirdPartyBinding binding) {
        // JSONObject.quote escapes quotes and control characters, so any channel or openId gives
        // valid JSON.
        return "{\"thirdchannel\":" + JSONObject.quote(binding.channel)
                + ",\"thirdchannel_uid\":" + JSONObject.quote(binding.openId)
                + "}";
    }

    private static String sha256Hex(String value) throws Exception {
        // SHA-256 is an algorithm every Java platform must provide. The declared exception comes
        // only from getInstance.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255. The high nibble and then the
            // low nibble become lowercase hex digits, so byte -1 gives "ff" and the result is 64
            // characters long.
            int value2 = bytes[i] & 0xFF;
            hex[i * 2] = Character.forDigit(value2 >>> 4, 16);
            hex[i * 2 + 1] = Character.forDigit(value2 & 0x0F, 16);
        }
        return new String(hex);
    }

    /** Sends the user-property body produced by the binding query through the TA SDK. */
    private static boolean sendUserSet(JSONObject data) {
        // Returns whatever the analytics SDK reports, and that result decides whether the cache is
        // updated.
        return BambooAnalytics.get().taUserSet(data);
    }
}
