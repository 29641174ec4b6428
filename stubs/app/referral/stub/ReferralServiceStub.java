/*
 * Stand-in of the referral web service that the invite SDK calls over fixed https URLs of
 * www.ref-r.com. An HTTPS server on 127.0.0.1:443 (another loopback address with -Dreferral.stub.ip) with a self-signed certificate; the build makes
 * the key store, a trust store and a hosts file mapping the host here (see pom.xml, README). It
 * keeps its own data: one business (bid 1001 with its key bid_e), campaigns (active and inactive,
 * widget rules, share texts, login type), users registered through shareData, invites counted by
 * updatePoints, clicks on referral links, conversions recorded by tracking and the referrers it
 * hands out. Every answer is computed from that data and the request.
 */
package app.referral.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReferralServiceStub {
    public static final int BID = 1001;
    public static final String BID_KEY = "k3y-1001-ixv";
    public static final int DEFAULT_CAMPAIGN = 11;
    private static ReferralServiceStub running;

    /** A campaign of the business; loginType 2 identifies users by mobile, 1 by email. */
    public static final class Campaign {
        public final int id;
        public final String name;
        public final boolean active;
        public final int loginType;
        public final int trackingPeriodDays;
        final String widgetUrl;
        final int widgetDelaySeconds, widgetTimesPerDay, widgetAppLaunches;

        Campaign(int id, String name, boolean active, int loginType, int trackingPeriodDays,
                 String widgetUrl, int widgetDelaySeconds, int widgetTimesPerDay, int widgetAppLaunches) {
            this.id = id;
            this.name = name;
            this.active = active;
            this.loginType = loginType;
            this.trackingPeriodDays = trackingPeriodDays;
            this.widgetUrl = widgetUrl;
            this.widgetDelaySeconds = widgetDelaySeconds;
            this.widgetTimesPerDay = widgetTimesPerDay;
            this.widgetAppLaunches = widgetAppLaunches;
        }

        JSONObject toJson() throws Exception {
            JSONObject loginDescription = new JSONObject()
                    .put("head_text", "Join " + name)
                    .put("desc_text", "Register to get your referral link")
                    .put("simple_banner", "");
            JSONArray shareOptions = new JSONArray();
            for (String option : new String[]{"9", "13", "2", "7", "3", "4", "5", "16"}) {
                shareOptions.put(option);
            }
            return new JSONObject()
                    .put("campaignID", String.valueOf(id))
                    .put("campaign_name", name)
                    .put("login_type", loginType)
                    // Form type 0 carries the login text as HTML (the invite popup shows it), 1 as parts.
                    .put("login_form_type", loginType == 2 ? 1 : 0)
                    .put("login_description", loginType == 2 ? loginDescription
                            : "<p><b>Invite your friends to " + name + "</b><br/>and get a reward for each friend who buys.</p>")
                    .put("loginOptions", new JSONArray().put(loginType == 2 ? "6" : "4"))
                    .put("btnWidgetText", "Invite friends")
                    .put("btnWidgetBgColor", "#4cae4c")
                    .put("tracking_period", String.valueOf(trackingPeriodDays))
                    .put("popup_shareText", "Join me on " + name + ": {referral link} (code {referrer code})")
                    .put("whatsapp_shareText", "Hi! {customer name} invites you to " + name + ": {referral link}")
                    .put("inviteMail", "<p>{customer name} invites you to " + name + ": {referral link}</p>")
                    .put("shareSubject", "{customer name} invites you to " + name)
                    .put("tnc", "<p>" + name + ": one reward per friend who buys.</p>")
                    .put("how_it_works", "<p>Share your link; your friend installs and buys; you both get a reward.</p>")
                    .put("fb_image", "")
                    .put("popup_desc", "<p>Invite friends to " + name + "</p>")
                    .put("showStatsView", "1")
                    .put("home_form_type", 1)
                    .put("home_screen", new JSONObject()
                            .put("home_head_text", "Refer friends to " + name)
                            .put("home_desc_text", "You get a reward for each friend who buys")
                            .put("home_simple_banner", ""))
                    .put("shareOptions", shareOptions);
        }
    }

    /** A user the service registered for a campaign. */
    public static final class User {
        public final int id, campaignId;
        public final String fname, email, mobile, referralCode, uniqueCode;
        public final Map<String, Integer> invites = new TreeMap<>();
        public int clicks, converts;
        /** The device the user last registered from. */
        String androidId;

        User(int id, int campaignId, String fname, String email, String mobile) {
            this.id = id;
            this.campaignId = campaignId;
            this.fname = fname;
            this.email = email;
            this.mobile = mobile;
            this.referralCode = (fname.isEmpty() ? "USER" : fname.toUpperCase().replaceAll("[^A-Z]", "")) + id;
            this.uniqueCode = "U" + campaignId + "X" + id;
        }

        public String referralLink() {
            return "https://www.ref-r.com/c/i/" + campaignId + "/" + id;
        }

        public int totalInvites() {
            int total = 0;
            for (int count : invites.values()) {
                total += count;
            }
            return total;
        }
    }

    /** A click on a referral link; the referrer handed out for it is bid-referer-campaign-click. */
    public static final class Click {
        public final int id, campaignId, refererId;
        public final String androidId, via;

        Click(int id, int campaignId, int refererId, String androidId, String via) {
            this.id = id;
            this.campaignId = campaignId;
            this.refererId = refererId;
            this.androidId = androidId;
            this.via = via;
        }

        public String referrer() {
            return BID + "-" + refererId + "-" + campaignId + "-" + id;
        }
    }

    public final Map<Integer, Campaign> campaigns = new LinkedHashMap<>();
    public final List<User> users = new ArrayList<>();
    public final List<Click> clicks = new ArrayList<>();
    public final List<JSONObject> conversions = new ArrayList<>();
    public final List<JSONObject> friendInvites = new ArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** How long each answer takes, as on a slow network. */
    public volatile long answerDelayMillis;
    private HttpsServer server;

    /**
     * The three campaigns and two referring users are built in on every start and all data lives
     * in memory only, so stop loses it, where the real service keeps what its business set up.
     */
    private ReferralServiceStub() {
        addCampaign(new Campaign(11, "Summer Friends", true, 1, 180, "home", 2, 3, 1));
        addCampaign(new Campaign(12, "Mobile Friends", true, 2, 30, "cart", 0, 1, 1));
        addCampaign(new Campaign(13, "Spring Friends", false, 1, 180, "home", 0, 1, 1));
        // Existing customers of the business, who refer others.
        users.add(new User(1, 11, "Alice", "alice@example.com", "9876543210"));
        users.add(new User(2, 12, "Carol", "carol@example.com", "9123456780"));
    }

    private void addCampaign(Campaign campaign) {
        campaigns.put(campaign.id, campaign);
    }

    /**
     * Starts a fresh service on 127.0.0.1:443 (or -Dreferral.stub.ip), stopping the one this class loader started before.
     */
    public static synchronized ReferralServiceStub start() throws Exception {
        if (running != null) {
            running.stop();
        }
        ReferralServiceStub stub = new ReferralServiceStub();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("referral.stub.keystore.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("referral.stub.keystore", "target/stub/referral/referral-stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, password);
        // The first provider's TLS: under Robolectric that is Conscrypt, as for the SDK's client
        // (the JDK's own TLS cannot start with Conscrypt ahead of it).
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        // Port 443 is the service's; another process's stand-in may hold it for a while.
        for (long deadline = System.currentTimeMillis() + 180_000; stub.server == null; ) {
            try {
                stub.server = HttpsServer.create(new InetSocketAddress(System.getProperty("referral.stub.ip", "127.0.0.1"), 443), 16);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        stub.server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        running = stub;
        return stub;
    }

    /** Not synchronized: stopping waits for the answer in progress, which takes this lock. */
    public void stop() {
        HttpsServer stopping = server;
        server = null;
        if (stopping != null) {
            stopping.stop(0);
        }
        if (running == this) {
            running = null;
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String form = exchange.getRequestMethod().equals("GET") ? exchange.getRequestURI().getRawQuery() : body;
            Map<String, String> params = parseForm(form);
            String path = exchange.getRequestURI().getPath();
            Thread.sleep(answerDelayMillis);
            JSONObject answer;
            synchronized (this) {
                requests.add(path);
                answer = answer(path, params);
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the client is gone
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseForm(String form) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int split = pair.indexOf('=');
            String key = URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), "UTF-8");
            params.put(key, split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
        }
        return params;
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("Authentication", "fail").put("message", message);
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws Exception {
        if (!String.valueOf(BID).equals(p.get("bid")) || !BID_KEY.equals(p.get("bid_e"))) {
            return fail("Invalid bid or bid_e");
        }
        switch (path) {
            case "/app_user/api/settings":
                return settings(p);
            case "/campaign/mobile_app/thankyouMsg":
                return thankYouMessage(p);
            case "/campaign/mobile_app/shareData":
                return shareData(p);
            case "/campaign/mobile_app/userDetails":
                return userDetails(p);
            case "/campaign/mobile_app/updatePoints":
                return updatePoints(p);
            case "/campaign/mobile_app/tracking":
                return tracking(p);
            case "/campaign/mobile_app/referralLink":
                return referralLink(p);
            case "/campaign/mobile_app/referFriend":
                return referFriend(p);
            case "/campaign/mobile_app/contactSync":
                return contactSync(p);
            default:
                return fail("Unknown endpoint " + path);
        }
    }

    private User user(int id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    private User userByCode(String code) {
        for (User user : users) {
            if (user.referralCode.equals(code) || user.uniqueCode.equals(code)) {
                return user;
            }
        }
        return null;
    }

    private Click clickOf(String referrer) {
        String[] parts = referrer == null ? new String[0] : referrer.split("-");
        if (parts.length == 4 && toInt(parts[0]) == BID) {
            int clickId = toInt(parts[3]);
            for (Click click : clicks) {
                if (click.id == clickId && click.refererId == toInt(parts[1]) && click.campaignId == toInt(parts[2])) {
                    return click;
                }
            }
        }
        return null;
    }

    private Click newClick(int campaignId, User referer, String androidId, String via) {
        Click click = new Click(clicks.size() + 1, campaignId, referer.id, androidId, via);
        clicks.add(click);
        referer.clicks++;
        return click;
    }

    /**
     * A click on the user's link that reaches the app through the Play Store; answers the install
     * referrer the Play Store hands to the app.
     */
    public synchronized String handOutPlayReferrer(int campaignId, int refererId) {
        User referer = user(refererId);
        Click click = newClick(campaignId, referer, null, "google-play");
        return "utm_source=google-play&utm_medium=referral&ir_ref=" + click.referrer() + "&ir_code=" + referer.referralCode;
    }

    /**
     * A click on the user's link in a browser of the device with this android id, which the
     * service matches when the app asks for its settings.
     */
    public synchronized String recordBrowserClick(int campaignId, int refererId, String androidId) {
        return newClick(campaignId, user(refererId), androidId, "browser").referrer();
    }

    private JSONObject settings(Map<String, String> p) throws Exception {
        JSONArray widgetSettings = new JSONArray();
        for (Campaign campaign : campaigns.values()) {
            if (campaign.active) {
                widgetSettings.put(new JSONObject()
                        .put("campaignID", campaign.id)
                        .put("url", campaign.widgetUrl)
                        .put("delay", campaign.widgetDelaySeconds)
                        .put("no_of_times", campaign.widgetTimesPerDay)
                        .put("app_launches", campaign.widgetAppLaunches));
            }
        }
        JSONObject tracking = new JSONObject();
        String androidId = p.get("android_id");
        for (Click click : clicks) {
            if (androidId != null && androidId.equals(click.androidId) && click.via.equals("browser")) {
                tracking.put("ir_ref", click.referrer()).put("ir_code", user(click.refererId).referralCode);
            }
        }
        return new JSONObject().put("Authentication", "success")
                .put("default_campaign", String.valueOf(DEFAULT_CAMPAIGN))
                .put("widgetSettings", widgetSettings)
                .put("tracking_ios", tracking);
    }

    private JSONObject thankYouMessage(Map<String, String> p) throws Exception {
        Click click = clickOf(p.get("referrer"));
        if (click == null) {
            return fail("Referrer not found");
        }
        return new JSONObject().put("Authentication", "success").put("message",
                "<p>Welcome! " + user(click.refererId).fname + " invited you to " + campaigns.get(click.campaignId).name + ".</p>");
    }

    private JSONObject userData(User user) throws Exception {
        return new JSONObject()
                .put("userID", user.id)
                .put("fname", user.fname)
                .put("email", user.email)
                .put("mobile", user.mobile)
                .put("referral_code", user.referralCode)
                .put("unique_code", user.uniqueCode)
                .put("referral_link", user.referralLink())
                .put("referrer_rank", rank(user))
                .put("stats", new JSONObject()
                        .put("totalInvites", user.totalInvites())
                        .put("totalClicks", user.clicks)
                        .put("totalConverts", user.converts));
    }

    private int rank(User user) {
        int rank = 1;
        for (User other : users) {
            if (other.campaignId == user.campaignId && other.converts > user.converts) {
                rank++;
            }
        }
        return rank;
    }

    private JSONObject shareData(Map<String, String> p) throws Exception {
        int campaignId = toInt(p.getOrDefault("campaignID", "0"));
        if (campaignId == 0) {
            campaignId = DEFAULT_CAMPAIGN;
        }
        Campaign campaign = campaigns.get(campaignId);
        JSONObject answer = new JSONObject().put("Authentication", "success").put("campaignID", String.valueOf(campaignId));
        if (campaign == null) {
            return answer.put("message", "Campaign id is invalid");
        }
        if (!campaign.active) {
            return answer.put("message", "Campaign id is inactive");
        }
        String email = p.getOrDefault("email", "");
        String mobile = p.getOrDefault("mobile", "");
        String identifier = campaign.loginType == 2 ? mobile : email;
        if (identifier.isEmpty()) {
            // A user the app could not name: the campaign alone, for the SDK's login form.
            return answer.put("message", "Please register.").put("campaign_data", campaign.toJson());
        }
        User user = null;
        for (User known : users) {
            if (known.campaignId == campaignId && identifier.equals(campaign.loginType == 2 ? known.mobile : known.email)) {
                user = known;
            }
        }
        boolean registered = user == null;
        if (registered) {
            user = new User(users.size() + 1, campaignId, p.getOrDefault("fname", ""), email, mobile);
            users.add(user);
        }
        user.androidId = p.get("android_id");
        return answer.put("message", registered ? "User registered successfully." : "Welcome back, " + user.fname + ".")
                .put("campaign_data", campaign.toJson())
                .put("user_data", userData(user));
    }

    /**
     * The user of the campaign with this email, or without one, the one last registered from this
     * android_id; the answer is also the app's per-campaign cache of that email or device:
     * {campaign id: {campaign_data, user_data}}.
     */
    private JSONObject userDetails(Map<String, String> p) throws Exception {
        int campaignId = toInt(p.getOrDefault("campaignID", String.valueOf(DEFAULT_CAMPAIGN)));
        String email = p.getOrDefault("email", "");
        boolean byDevice = email.isEmpty() || email.equals("null");
        JSONObject answer = new JSONObject().put("Authentication", "success").put("userID", 0);
        for (User user : users) {
            if (byDevice ? user.androidId != null && user.androidId.equals(p.get("android_id")) : user.email.equals(email)) {
                answer.put(String.valueOf(user.campaignId), new JSONObject()
                        .put("campaign_data", campaigns.get(user.campaignId).toJson()).put("user_data", userData(user)));
                if (user.campaignId == campaignId) {
                    answer.put("userID", user.id).put("fname", user.fname).put("email", user.email)
                            .put("referral_code", user.referralCode)
                            .put("userStats2", new JSONObject().put(String.valueOf(campaignId), new JSONObject()
                                    .put("referral_link", user.referralLink())
                                    .put("unique_code", user.uniqueCode)
                                    .put("referral_stats", statsHtml(user))));
                }
            }
        }
        return answer;
    }

    private static String statsHtml(User user) {
        return "<p>Invites: " + user.totalInvites() + "<br/>Clicks: " + user.clicks + "<br/>Conversions: " + user.converts + "</p>";
    }

    private JSONObject updatePoints(Map<String, String> p) throws Exception {
        User user = user(toInt(p.getOrDefault("userID", "0")));
        String source = p.getOrDefault("source", "");
        if (user == null || user.campaignId != toInt(p.getOrDefault("campaignID", "0")) || source.isEmpty()) {
            return fail("User not found for this campaign");
        }
        user.invites.merge(source, 1, Integer::sum);
        return new JSONObject().put("Authentication", "success")
                .put("message", "Invite counted for " + source + "; " + user.totalInvites() + " invite(s) in all.")
                .put("referral_stats", statsHtml(user));
    }

    private JSONObject tracking(Map<String, String> p) throws Exception {
        String event = p.getOrDefault("event", "");
        Click click = clickOf(p.get("referrer"));
        User referrer = click != null ? user(click.refererId) : null;
        if (referrer == null && !p.getOrDefault("referCode", "").isEmpty()) {
            referrer = userByCode(p.get("referCode"));
        }
        if (referrer == null && !p.getOrDefault("unique_code", "").isEmpty()) {
            referrer = userByCode(p.get("unique_code"));
        }
        if (referrer == null) {
            return fail("Referrer not found");
        }
        JSONObject details = new JSONObject().put("event", event);
        for (JSONObject earlier : conversions) {
            boolean sameInstall = event.equals("install") && earlier.getString("event").equals("install")
                    && earlier.getString("android_id").equals(p.get("android_id"));
            boolean sameOrder = !event.equals("install") && earlier.optString("orderID").equals(p.get("orderID"));
            if (sameInstall || sameOrder) {
                return new JSONObject().put("Authentication", "success").put("conversion_details",
                        details.put("conversion", "fail").put("message", event + " already recorded"));
            }
        }
        JSONObject conversion = new JSONObject()
                .put("conversionID", conversions.size() + 1)
                .put("event", event)
                .put("android_id", p.getOrDefault("android_id", ""))
                .put("orderID", p.getOrDefault("orderID", ""))
                .put("purchaseValue", toInt(p.getOrDefault("purchaseValue", "0")))
                .put("referrerSource", p.getOrDefault("referrerSource", ""))
                .put("referrerID", referrer.id)
                .put("referrerName", referrer.fname)
                .put("email", p.getOrDefault("email", ""));
        conversions.add(conversion);
        referrer.converts++;
        return new JSONObject().put("Authentication", "success").put("conversion_details",
                new JSONObject(conversion.toString()).put("conversion", "success"));
    }

    private JSONObject referralLink(Map<String, String> p) throws Exception {
        User referer = user(toInt(p.getOrDefault("refererID", "0")));
        Campaign campaign = campaigns.get(toInt(p.getOrDefault("campaignID", "0")));
        if (referer == null || campaign == null || referer.campaignId != campaign.id) {
            return fail("Referral link not found");
        }
        Click click = newClick(campaign.id, referer, p.get("android_id"), "app-link");
        return new JSONObject().put("Authentication", "success")
                .put("ir_ref", click.referrer())
                .put("ir_code", referer.referralCode);
    }

    private JSONObject referFriend(Map<String, String> p) throws Exception {
        User user = user(toInt(p.getOrDefault("userID", "0")));
        if (user == null) {
            return fail("User not found");
        }
        String friend = p.getOrDefault("email", "").isEmpty() ? p.getOrDefault("mobile", "") : p.get("email");
        for (JSONObject invite : friendInvites) {
            if (invite.getString("friend").equals(friend)) {
                return fail(friend + " was already invited.");
            }
        }
        friendInvites.add(new JSONObject().put("userID", user.id).put("friend", friend).put("fname", p.getOrDefault("fname", "")));
        user.invites.merge("referral_form", 1, Integer::sum);
        return new JSONObject().put("Authentication", "success").put("message", "Invitation sent to " + friend + ".");
    }

    private JSONObject contactSync(Map<String, String> p) throws Exception {
        User user = user(toInt(p.getOrDefault("userID", "0")));
        if (user == null) {
            return fail("User not found");
        }
        JSONArray contacts = new JSONArray(p.getOrDefault("contacts", "[]"));
        user.invites.merge("contacts", contacts.length(), Integer::sum);
        return new JSONObject().put("Authentication", "success").put("message", contacts.length() + " contact(s) invited.");
    }

    /**
     * What the service recorded: users with their invites, clicks and conversions.
     */
    public synchronized JSONObject recorded() throws Exception {
        JSONArray userList = new JSONArray();
        for (User user : users) {
            userList.put(userData(user).put("campaignID", user.campaignId).put("invites", new JSONObject(user.invites)));
        }
        JSONArray clickList = new JSONArray();
        for (Click click : clicks) {
            clickList.put(new JSONObject().put("referrer", click.referrer()).put("via", click.via));
        }
        return new JSONObject().put("users", userList).put("clicks", clickList)
                .put("conversions", new JSONArray(conversions)).put("friendInvites", new JSONArray(friendInvites));
    }
}
