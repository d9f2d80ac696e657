// Replacement API server: accounts, passwords, sessions, company membership and travel agencies.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Accounts {
    static final class Account {
        final String id = UUID.randomUUID().toString();
        String email = "", phone = "", name = "", password = "";
    }

    private final ApiServer server;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Travel agencies by the account that registered them: {name, email, active}. */
    final Map<String, JSONObject> agencies = new LinkedHashMap<>();
    private final JSONArray companies;
    /** What `config` answers; tests take androidPush out of it to see the app without push. */
    public final JSONObject config;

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
        server.route("GET", "customer/me", call -> me(account(call)));
        server.route("GET", "customer/agency", this::agency);
        server.route("POST", "customer/agency", this::registerAgency);
    }

    Account account(Call call) { return accounts.get(call.requireAccount()); }

    Account byEmail(String email) {
        for (Account account : accounts.values()) if (account.email.equalsIgnoreCase(email.trim())) return account;
        return null;
    }

    Account byPhone(String phone) {
        String digits = phone(phone);
        for (Account account : accounts.values()) if (!digits.isEmpty() && digits.equals(phone(account.phone))) return account;
        return null;
    }

    /** Indian mobile numbers with or without +91 or a leading 0 compare equal. */
    static String phone(String text) {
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

    private JSONObject methods(Call call) throws Exception {
        JSONObject result = new JSONObject().put("email", true).put("sms", true).put("google", false);
        Account account = accounts.get(call.account() == null ? "" : call.account());
        if (account != null)
            result.put("verifiedEmail", account.email).put("verifiedPhone", account.phone)
                    .put("hasEmailLogin", !account.email.isEmpty() && !account.password.isEmpty());
        return result;
    }

    JSONObject me(Account account) throws Exception {
        JSONObject corporate = corporate(account);
        JSONObject agency = agencies.get(account.id);
        String first = account.name.trim().isEmpty() ? "" : account.name.trim().split("\\s+")[0];
        return new JSONObject().put("email", account.email).put("firstName", first)
                .put("verifiedPhone", account.phone)
                .put("profile", new JSONObject().put("name", account.name).put("phone", account.phone))
                .put("corporate", corporate == null ? JSONObject.NULL : new JSONObject().put("company", corporate.get("company")).put("role", corporate.get("role")))
                .put("agencyName", agency == null ? JSONObject.NULL : agency.get("name"))
                .put("agencyMember", agency != null).put("mobileSignIn", !account.phone.isEmpty())
                .put("emailContactEditable", account.email.isEmpty()).put("photoUrl", JSONObject.NULL);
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
