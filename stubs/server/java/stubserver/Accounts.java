// Replacement API server: accounts, passwords, sessions, one-time codes and links, profiles and photos, company membership and travel agencies.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps accounts, travel agencies, one-time codes and email links in memory, seeded in the
 * constructor from accounts.json, agencies.json, companies.json and config.json, and registers its
 * routes on the ApiServer. Password sign-in checks a stored "pbkdf2$rounds$salt$hash" string. Code
 * sign-in takes two calls: requestPhoneCode stores a Code under a random challenge and sends it,
 * then verifyPhoneCode checks that challenge, its intent and the code before acting (start a
 * session, create or link an account, or delete it). setPassword consumes an emailed link code,
 * keyed by lowercase email, to create an account or reset its password. Signed-in routes reach the
 * caller's account through account(call).
 */
public final class Accounts {
    static final class Account {
        final String id = UUID.randomUUID().toString();
        /** email and phone are verified; contact is the profile's booking contact number. */
        String email = "", phone = "", name = "", password = "", contact = "", firstName = "";
        /** Whether the email signs in (by password or email code), not only receives updates. */
        boolean emailLogin;
        byte[] photo;
        int photoVersion;
    }

    /** A code sent by mail or SMS: what it is for, where it went, whose it is; used once, 15 minutes. */
    static final class Code {
        final String intent, contact, name, account, code;
        final Instant expires = Instant.now().plus(Duration.ofMinutes(15));
        Code(String intent, String contact, String name, String account, String code) { this.intent = intent; this.contact = contact; this.name = name; this.account = account; this.code = code; }
        boolean live() { return Instant.now().isBefore(expires); }
    }

    private final ApiServer server;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Travel agencies by the account that registered them: {name, email, active}. */
    final Map<String, JSONObject> agencies = new LinkedHashMap<>();
    private final JSONArray companies;
    /** What `config` answers; tests take androidPush out of it to see the app without push. */
    public final JSONObject config;
    /** 6-digit codes by their challenge; emailed 32-hex link codes by lowercase email. */
    private final Map<String, Code> challenges = new HashMap<>(), links = new HashMap<>();

    Accounts(ApiServer server) throws Exception {
        this.server = server;
        JSONArray seeds = server.data("accounts.json").getJSONArray("accounts");
        for (int i = 0; i < seeds.length(); i++) {
            JSONObject seed = seeds.getJSONObject(i);
            Account account = new Account();
            account.email = seed.getString("email");
            account.phone = seed.optString("phone");
            account.name = seed.optString("name");
            account.password = seed.getString("password");
            account.contact = account.phone;
            account.emailLogin = true;
            accounts.put(account.id, account);
        }
        JSONArray listed = server.data("agencies.json").getJSONArray("agencies");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject agency = listed.getJSONObject(i);
            Account owner = byEmail(agency.getString("email"));
            if (owner != null) agencies.put(owner.id, agency);
        }
        companies = server.data("companies.json").getJSONArray("companies");
        config = server.data("config.json");
        server.route("GET", "config", call -> config);
        server.route("POST", "account-auth/sign-in", this::signIn);
        server.route("GET", "account-auth/methods", this::methods);
        server.route("POST", "account-auth/sign-out", call -> { call.endSession(); return new JSONObject().put("signedOut", true); });
        server.route("POST", "account-auth/request-phone-code", this::requestPhoneCode);
        server.route("POST", "account-auth/verify-phone-code", this::verifyPhoneCode);
        server.route("POST", "account-auth/request-code", this::requestCode);
        server.route("POST", "account-auth/set-password", this::setPassword);
        server.route("GET", "customer/me", call -> me(account(call)));
        server.route("POST", "customer/profile", this::profile);
        server.route("GET", "customer/profile-card", call -> card(account(call)));
        server.route("POST", "customer/profile-card", this::firstName);
        server.route("PUT", "customer/profile-card", this::photo);
        server.route("GET", "customer/profile-card/photo", call -> {
            Account account = account(call);
            if (account.photo == null) throw Call.fail(404, "No photo yet.");
            return new Reply(200, "image/jpeg", account.photo);
        });
        server.route("GET", "customer/agency", this::agency);
        server.route("POST", "customer/agency", this::registerAgency);
    }

    Account account(Call call) { return accounts.get(call.requireAccount()); }

    Account byEmail(String email) {
        for (Account account : accounts.values()) if (account.email.equalsIgnoreCase(email.trim())) return account;
        return null;
    }

    /** For tests: the account's sessions expire now, as they would after 30 days. */
    public void expireSessions(String email) { server.expireSessions(byEmail(email).id); }

    Account byPhone(String phone) {
        String digits = phone(phone);
        for (Account account : accounts.values()) if (!digits.isEmpty() && digits.equals(phone(account.phone))) return account;
        return null;
    }

    /** Indian mobile numbers with or without +91 or a leading 0 compare equal. */
    static String phone(String text) {
        // Example: "+91 98765 43210" strips to "919876543210", which is 12 digits starting with
        // 91, so it becomes "9876543210". "098765 43210" gives "09876543210", which is 11 digits
        // starting with 0, so it also becomes "9876543210".
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.length() == 12 && digits.startsWith("91")) digits = digits.substring(2);
        if (digits.length() == 11 && digits.startsWith("0")) digits = digits.substring(1);
        return digits;
    }

    /** The company member entry {company, role, employee, companyId} for this account, or null. */
    JSONObject corporate(Account account) throws Exception {
        for (int i = 0; i < companies.length(); i++) {
            JSONObject company = companies.getJSONObject(i);
            JSONArray members = company.getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                JSONObject member = members.getJSONObject(j);
                if (member.getString("email").equalsIgnoreCase(account.email))
                    return new JSONObject().put("company", company.getString("name")).put("role", member.getString("role"))
                            .put("employee", member.optString("employee")).put("companyId", company.getString("id"))
                            .put("details", company);
            }
        }
        return null;
    }

    /** The name of the company with this id in the company data, or "". */
    String companyName(String id) throws Exception {
        for (int i = 0; i < companies.length(); i++)
            if (companies.getJSONObject(i).getString("id").equals(id)) return companies.getJSONObject(i).getString("name");
        return "";
    }

    static String hash(String password, String salt, int rounds) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), hex(salt), rounds, 256)).getEncoded();
        StringBuilder text = new StringBuilder();
        for (byte b : key) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    String newPassword(String password) throws Exception {
        String salt = server.hex(16);
        return "pbkdf2$20000$" + salt + "$" + hash(password, salt, 20000);
    }

    static boolean matches(Account account, String password) throws Exception {
        // The stored password must be four $-separated parts: rounds at index 1, salt at 2, hash
        // at 3. An account made by a code or link alone has an empty password, which splits into
        // one part and so never matches.
        String[] parts = account.password.split("\\$");
        if (parts.length != 4) return false;
        return MessageDigest.isEqual(hash(password, parts[2], Integer.parseInt(parts[1])).getBytes(StandardCharsets.UTF_8),
                parts[3].getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject signIn(Call call) throws Exception {
        JSONObject body = call.body();
        String identifier = body.optString("email").trim();
        Account account = identifier.contains("@") ? byEmail(identifier) : byPhone(identifier);
        if (account == null || !matches(account, body.optString("password")))
            throw Call.fail(400, "That email or mobile number and password don't match an account.");
        call.startSession(account.id);
        return new JSONObject().put("signedIn", true);
    }

    /** An Indian mobile number as +91 and 10 digits. */
    static String mobile(String text) {
        String digits = phone(text);
        if (!digits.matches("[6-9][0-9]{9}")) throw Call.fail(400, "Enter a valid Indian mobile number.");
        return "+91" + digits;
    }

    static String email(String text) {
        if (!text.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Call.fail(400, "Enter a valid email address.");
        return text.trim();
    }

    /** Sends a 6-digit code to the contact the intent names; the app passes the challenge back with the code. */
    private JSONObject requestPhoneCode(Call call) throws Exception {
        JSONObject body = call.body();
        String intent = body.optString("intent"), contact;
        Account account = null, owner;
        switch (intent) {
            case "sign-in": case "register": case "link": contact = mobile(body.optString("phone")); owner = byPhone(contact); break;
            case "email-sign-in": case "link-email-login": case "email": contact = email(body.optString("email")); owner = byEmail(contact); break;
            case "delete-email": case "delete-phone":
                account = account(call);
                contact = intent.equals("delete-email") ? account.email : account.phone;
                if (contact.isEmpty()) throw Call.fail(400, "Your account has no verified " + (intent.equals("delete-email") ? "email." : "mobile number."));
                owner = account;
                break;
            default: throw Call.fail(400, "This verification is not available.");
        }
        if (intent.equals("link") || intent.equals("link-email-login") || intent.equals("email")) account = account(call);
        if (intent.equals("sign-in") && owner == null) throw Call.fail(404, "No Dralevik account uses this mobile number. Register with your mobile number first.");
        if (intent.equals("email-sign-in") && (owner == null || !owner.emailLogin)) throw Call.fail(404, "No Dralevik account signs in with this email.");
        if (intent.equals("register") && owner != null) throw Call.fail(409, "This mobile number already has an account. Sign in with an SMS code.");
        if (intent.equals("register") && body.optString("name").trim().length() < 2) throw Call.fail(400, "Enter your name.");
        if (account != null && owner != null && owner != account) throw Call.fail(409, "This " + (intent.contains("email") ? "email" : "mobile number") + " belongs to another account.");
        String challenge = server.hex(16), code = String.valueOf(server.digits(6));
        challenges.put(challenge, new Code(intent, contact, body.optString("name").trim(), account == null ? null : account.id, code));
        server.send(contact, "Your Dralevik verification code is " + code + ". It works once, for 15 minutes.");
        return new JSONObject().put("challenge", challenge);
    }

    private JSONObject verifyPhoneCode(Call call) throws Exception {
        JSONObject body = call.body();
        Code code = challenges.get(body.optString("challenge"));
        if (code == null || !code.live() || !code.intent.equals(body.optString("intent")))
            throw Call.fail(400, "This code has expired or was already used. Request another code.");
        if (!code.code.equals(body.optString("code"))) throw Call.fail(400, "That code is not correct.");
        Account account = code.account == null ? null : accounts.get(code.account);
        // A code tied to an account (the link, email and delete intents) works only when that same
        // account is signed in.
        if (code.account != null && (account == null || !code.account.equals(call.account())))
            throw Call.fail(403, "Sign in to the account that asked for this code.");
        // The challenge is dropped only after every check passes, so a wrong code can be retried
        // with the same challenge until it expires.
        challenges.remove(body.optString("challenge"));
        switch (code.intent) {
            case "sign-in": case "email-sign-in":
                account = code.intent.equals("sign-in") ? byPhone(code.contact) : byEmail(code.contact);
                if (account == null) throw Call.fail(404, "This account no longer exists.");
                call.startSession(account.id);
                break;
            case "register":
                if (byPhone(code.contact) != null) throw Call.fail(409, "This mobile number already has an account. Sign in with an SMS code.");
                account = new Account();
                account.phone = account.contact = code.contact;
                account.name = code.name;
                accounts.put(account.id, account);
                call.startSession(account.id);
                break;
            case "link":
                account.phone = code.contact;
                if (account.contact.isEmpty()) account.contact = code.contact;
                break;
            case "link-email-login":
                account.email = code.contact;
                account.emailLogin = true;
                call.startSession(account.id);
                break;
            case "email":
                account.email = code.contact;
                break;
            default: // delete-email, delete-phone
                accounts.remove(account.id);
                agencies.remove(account.id);
                server.endSessions(account.id);
                call.endSession();
        }
        return new JSONObject().put("verified", true);
    }

    /** Emails a link (with its 32-hex code) that creates the account or resets its password. */
    private JSONObject requestCode(Call call) throws Exception {
        String email = email(call.body().optString("email")), verify = server.hex(16);
        links.put(email.toLowerCase(), new Code("set-password", email, "", null, verify));
        server.send(email, (byEmail(email) == null ? "Create your Dralevik account" : "Reset your Dralevik password")
                + ": https://www.booking.example/account/?app=customer#email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
                + "&verify=" + verify + " (verification code " + verify + "; it works once, for 15 minutes)");
        return new JSONObject().put("delivery", "email");
    }

    private JSONObject setPassword(Call call) throws Exception {
        JSONObject body = call.body();
        String email = body.optString("email").trim(), password = body.optString("password");
        Code link = links.get(email.toLowerCase());
        if (link == null || !link.live() || !link.code.equals(body.optString("code")))
            throw Call.fail(400, "This verification link has expired or was already used. Request a new link.");
        if (password.length() < 15) throw Call.fail(400, "Use at least 15 characters.");
        links.remove(email.toLowerCase());
        Account account = byEmail(email);
        if (account == null) {
            account = new Account();
            account.email = link.contact;
            accounts.put(account.id, account);
        }
        account.password = newPassword(password);
        account.emailLogin = true;
        call.startSession(account.id);
        return new JSONObject().put("signedIn", true);
    }

    private JSONObject methods(Call call) throws Exception {
        JSONObject result = new JSONObject().put("email", true).put("sms", true).put("google", false);
        Account account = accounts.get(call.account() == null ? "" : call.account());
        if (account != null)
            result.put("verifiedEmail", account.email).put("verifiedPhone", account.phone)
                    .put("hasEmailLogin", account.emailLogin);
        return result;
    }

    JSONObject me(Account account) throws Exception {
        JSONObject corporate = corporate(account);
        JSONObject agency = agencies.get(account.id);
        return new JSONObject().put("email", account.email).put("firstName", first(account))
                .put("verifiedPhone", account.phone)
                .put("profile", new JSONObject().put("name", account.name).put("phone", account.contact))
                .put("corporate", corporate == null ? JSONObject.NULL : new JSONObject().put("company", corporate.get("company")).put("role", corporate.get("role")))
                .putOpt("agencyName", agency == null ? null : agency.get("name"))
                .put("agencyMember", agency != null).put("mobileSignIn", !account.phone.isEmpty())
                .put("emailContactEditable", !account.emailLogin).put("photoUrl", photoUrl(account));
    }

    private static String first(Account account) {
        return !account.firstName.isEmpty() ? account.firstName : account.name.trim().isEmpty() ? "" : account.name.trim().split("\\s+")[0];
    }

    private static Object photoUrl(Account account) {
        return account.photo == null ? JSONObject.NULL : "/api/customer/profile-card/photo?v=" + account.photoVersion;
    }

    private JSONObject profile(Call call) throws Exception {
        Account account = account(call);
        String name = call.body().optString("name").trim(), phone = call.body().optString("phone").trim();
        if (name.length() < 2) throw Call.fail(400, "Enter your name.");
        account.contact = phone.isEmpty() ? "" : mobile(phone);
        account.name = name;
        return new JSONObject().put("profile", new JSONObject().put("name", account.name).put("phone", account.contact));
    }

    private JSONObject card(Account account) throws Exception {
        return new JSONObject().put("firstName", first(account)).put("photoUrl", photoUrl(account));
    }

    private JSONObject firstName(Call call) throws Exception {
        Account account = account(call);
        String name = call.body().optString("firstName").trim();
        if (name.isEmpty() || name.length() > 48 || name.contains("@")) throw Call.fail(400, "Enter your first name.");
        account.firstName = name;
        return card(account);
    }

    /** A JPEG of at most 3 MiB becomes the profile photo at once (customer photos need no approval). */
    private JSONObject photo(Call call) throws Exception {
        Account account = account(call);
        byte[] bytes = call.bytes();
        String type = call.header("Content-Type");
        if (type == null || !type.startsWith("image/jpeg") || bytes.length < 3 || bytes.length > 3 * 1024 * 1024
                || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8 || (bytes[2] & 0xff) != 0xff)
            throw Call.fail(400, "Choose a JPEG photo of at most 3 MB.");
        account.photo = bytes;
        account.photoVersion++;
        return card(account);
    }

    private JSONObject agency(Call call) throws Exception {
        Account account = account(call);
        JSONObject agency = agencies.get(account.id);
        return new JSONObject().put("agency", agency == null ? JSONObject.NULL : new JSONObject().put("name", agency.get("name")).put("email", agency.get("email")))
                .put("active", agency != null && agency.optBoolean("active"))
                .put("verifiedEmail", account.email.isEmpty() ? JSONObject.NULL : account.email);
    }

    private JSONObject registerAgency(Call call) throws Exception {
        Account account = account(call);
        String name = call.body().optString("name").trim();
        if (name.length() < 2) throw Call.fail(400, "Enter the agency name.");
        if (account.email.isEmpty() || !account.email.equalsIgnoreCase(call.body().optString("email").trim()))
            throw Call.fail(400, "Verify your account email before registering an agency.");
        if (agencies.containsKey(account.id)) throw Call.fail(409, "This account already has a travel agency.");
        // A new agency waits for Dralevik to activate it.
        agencies.put(account.id, new JSONObject().put("name", name).put("email", account.email).put("active", false));
        return agency(call);
    }
}
