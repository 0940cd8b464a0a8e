// Part of the stand-in for the M800 messaging servers (can't be had): the services behind the messaging SDK's own
// API that the app itself does not call, served from the stand-in's store (users, devices, rosters) and from
// src/test/resources/stub-messaging-services.properties (rates, credit, store catalogue). XmppSession hands over
// what it does not serve itself: RPC IQs <query node='...'> (user.sourcing, device.manager, rate, store) answered
// as <query xmlns='urn:elvavo:rpc'> with the JSON the SDK's response classes read; the generic custom request
// (urn:m800:xmpp:generic); groups (GroupService); the management requests UserAddIdentityRequestV2,
// UserRemoveIdentityRequestV2 and QrCodeValidationRequest; the extra fields of UserLoginResponse (credit, rate etags, country); roster versions
// (RFC 6121 2.6), roster items, and the roster pushes of contact requests (asked, accepted, cancelled, declined, removed).
package com.ellanix.tng.stub.messaging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class SdkServices {

    public static final String FILE = "stub-messaging-services.properties";
    private static final String RPC_NS = "urn:elvavo:rpc";
    private static final String GENERIC_NS = "urn:m800:xmpp:generic";

    private final MessagingStore store;
    final GroupService groups = new GroupService();
    private Properties settings;
    /** PIN of each user (user name to PIN), as the carrier hands them out. */
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    /** Where each user last searched from (user name to latitude, longitude). */
    private final Map<String, double[]> locations = new ConcurrentHashMap<>();
    /** Recommendations each user dismissed, and the reports users made (reporter, target, reason). */
    private final Map<String, Set<String>> dismissed = new ConcurrentHashMap<>();
    final List<String[]> reports = new ArrayList<>();
    /** Identities added to a user after sign-up (identifier, type, country). */
    private final Map<String, List<String[]>> identities = new ConcurrentHashMap<>();
    /** Credit balance of each user, in the carrier's currency. */
    private final Map<String, Double> balances = new ConcurrentHashMap<>();
    /** Store transactions: id to {user name, applying, claimed}. */
    private final Map<String, Object[]> transactions = new ConcurrentHashMap<>();
    /** Device codes handed out for QR code validation: code to user name. */
    private final Map<String, String> deviceCodes = new ConcurrentHashMap<>();

    SdkServices(MessagingStore store) {
        this.store = store;
    }

    public void setPin(MessagingStore.User user, String pin) {
        pins.put(user.username, pin);
    }

    /** A device code for the user (shown as a QR code elsewhere), to be validated once by QrCodeValidationRequest. */
    public String issueDeviceCode(MessagingStore.User user) {
        String code = MessagingStore.randomHex(4).toUpperCase(Locale.ROOT);
        deviceCodes.put(code, user.username);
        return code;
    }

    private synchronized String setting(String key) {
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = SdkServices.class.getClassLoader().getResourceAsStream(FILE)) {
                if (in == null) throw new IllegalStateException(FILE + " not on the classpath");
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith(MessagingSettings.OVERRIDE_PREFIX)) settings.setProperty(name.substring(MessagingSettings.OVERRIDE_PREFIX.length()), System.getProperty(name));
            }
        }
        String value = settings.getProperty(key);
        if (value == null) throw new IllegalStateException("missing setting " + key + " in " + FILE);
        return value.trim();
    }

    // ---- hooks of XmppSession ----------------------------------------------------------------------------------

    boolean message(XmppServer server, XmppSession session, String stanza) {
        return groups.message(server, session, stanza);
    }

    /** An IQ that XmppSession does not serve; false when no service here knows it either. */
    boolean iq(XmppServer server, XmppSession session, Element iq, Element child) throws IOException {
        if (child == null) return false;
        if (groups.iq(server, session, iq, child)) return true;
        String ns = child.getNamespaceURI() == null ? "" : child.getNamespaceURI();
        String id = iq.getAttribute("id");
        String to = iq.getAttribute("to");
        if (child.getLocalName().equals("request") && ns.equals(GENERIC_NS)) {
            custom(server, session, id, to, child);
            return true;
        }
        if (!child.getLocalName().equals("query") || !ns.isEmpty() || !child.hasAttribute("node")) return false;
        String node = child.getAttribute("node");
        JsonNode request;
        try {
            request = SignupHttpServer.JSON.readTree(child.getTextContent());
        } catch (IOException e) {
            error(session, id, to, "modify", "bad-request");
            return true;
        }
        MessagingStore.User user = session.user;
        ObjectNode answer = SignupHttpServer.JSON.createObjectNode();
        String type = request.path("@type").asText();
        String failure;
        switch (node) {
            case "user.sourcing":
                failure = sourcing(server, user, type, request, answer);
                break;
            case "device.manager":
                failure = devices(server, session, type, request, answer);
                break;
            case "rate":
                failure = "GetRatesRequest".equals(type) ? rates(request, answer) : "feature-not-implemented";
                break;
            case "store":
                failure = storefront(user, type, request, answer);
                break;
            default:
                failure = "feature-not-implemented";
        }
        if (failure != null) {
            error(session, id, to, failure.equals("forbidden") ? "auth" : "cancel", failure);
        } else {
            result(session, id, to, "<query xmlns='" + RPC_NS + "' node='" + XmppStanzaReader.escape(node) + "'>"
                    + XmppStanzaReader.escape(SignupHttpServer.JSON.writeValueAsString(answer)) + "</query>");
        }
        return true;
    }

    /** Management requests XmppSession does not know, answered into answer; false when unknown here too. */
    boolean management(XmppSession session, String type, JsonNode request, ObjectNode answer) {
        MessagingStore.User user = session.user;
        switch (type) {
            case "UserAddIdentityRequestV2": {
                JsonNode identity = request.path("userIdentity");
                String identifier = identity.path("identifier").asText("");
                if (identifier.isEmpty() || !request.path("validationType").asText("PASSIVE").equals("PASSIVE")) return false;
                identities.computeIfAbsent(user.username, k -> new ArrayList<>()).add(new String[]{identifier,
                        identity.path("identifierType").asText("PHONE_NUMBER"), identity.path("countryCode").asText(null)});
                answer.put("@type", "GenericOperationResponse");
                answer.putArray("attributes").addObject().put("name", "identifier").put("value", identifier);
                return true;
            }
            case "UserRemoveIdentityRequestV2": {
                String identifier = request.path("userIdentity").path("identifier").asText("");
                if (!identities.getOrDefault(user.username, new ArrayList<>()).removeIf(i -> i[0].equals(identifier))) return false;
                answer.put("@type", "GenericOperationResponse");
                answer.putArray("attributes").addObject().put("name", "identifier").put("value", identifier);
                return true;
            }
            case "QrCodeValidationRequest": {
                String owner = deviceCodes.remove(request.path("validationCode").asText(""));
                if (owner == null || !owner.equals(user.username)) return false;
                answer.put("@type", "GenericOperationResponse");
                answer.putArray("attributes").addObject().put("name", "validated").put("value", "true");
                return true;
            }
            default:
                return false;
        }
    }

    /** What UserLoginResponse carries beyond the session: credit, rate table etags, the user's country. */
    void login(MessagingStore.User user, ObjectNode answer) {
        ObjectNode credit = answer.putObject("creditInfo");
        double balance = balances.computeIfAbsent(user.username, k -> Double.parseDouble(setting("startingCredit")));
        credit.put("accountStatus", 1).put("creditStatus", balance > 0 ? 1 : 2).put("currencyCode", Integer.parseInt(setting("currency")))
                .put("currentBalance", balance).put("creditExpirationTimestamp", System.currentTimeMillis() + Long.parseLong(setting("creditLifetimeDays")) * 86400000L);
        answer.put("chargingRateEtag", etag(setting("rates") + setting("currency")));
        answer.put("exchangeRateEtag", etag(setting("exchangeRates") + setting("currency")));
        answer.putObject("provisionalInformation").put("countryCode", regionOf(user));
    }

    /** The roster version attribute: changes whenever the roster does or a contact request changes (request() counts each). */
    String rosterVersion(MessagingStore.User user) {
        synchronized (user) {
            return " ver='" + etag(user.roster.toString() + user.requestChanges) + "'";
        }
    }

    /**
     * A contact request (RFC 6121 3), told by roster push: subscribe opens it (the requester's item pending with
     * ask='subscribe'; the other user learns of it from the presence); subscribed (accepted) puts each user on the
     * other's roster; unsubscribe (a request cancelled, a contact removed) and unsubscribed (declined) end request and
     * contact on both sides (item none, which the SDK reads as removed).
     */
    void subscription(XmppServer server, XmppSession session, MessagingStore.User target, String type) {
        boolean subscribe = "subscribe".equals(type), subscribed = "subscribed".equals(type);
        if (!subscribe && !subscribed && !"unsubscribe".equals(type) && !"unsubscribed".equals(type) || target == session.user) return;
        String me = session.user.username + "@" + server.domain;
        String them = target.username + "@" + server.domain;
        request(session.user, them, subscribe, subscribed, "out");
        request(target, me, subscribe, subscribed, "in");
        pushRoster(server, session.user, them);
        if (!subscribe) pushRoster(server, target, me);
    }

    /** One user's side of a contact request: opened (unless already contacts), accepted or ended. */
    private static void request(MessagingStore.User user, String contact, boolean subscribe, boolean subscribed, String direction) {
        synchronized (user) {
            user.requestChanges++;
            if (subscribe) {
                if (!user.roster.containsKey(contact)) user.pending.put(contact, direction);
                return;
            }
            user.pending.remove(contact);
            if (subscribed) user.roster.putIfAbsent(contact, null);
            else user.roster.remove(contact);
        }
    }

    private void pushRoster(XmppServer server, MessagingStore.User user, String contact) {
        String item;
        synchronized (user) {
            item = rosterItem(user, contact, user.roster.get(contact), user.roster.containsKey(contact) ? "both" : "none");
        }
        for (XmppSession s : server.online(user.username + "@" + server.domain)) {
            s.send("<iq type='set' id='" + server.nextId("push") + "' to='" + XmppStanzaReader.escape(s.jid) + "'><query xmlns='jabber:iq:roster'" + rosterVersion(user)
                    + ">" + item + "</query></iq>");
        }
    }

    /**
     * A roster item of the owner's as ElvavoRosterProvider reads it: ask='subscribe' while the owner's request is
     * open, and the number the contact signed up with (if a phone number) in an elvavoContact.
     */
    String rosterItem(MessagingStore.User owner, String contact, String name, String subscription) {
        MessagingStore.User u = store.userOfJid(contact);
        String number = u != null && "PHONE_NUMBER".equals(u.identifierType) ? u.username : null;
        synchronized (owner) {
            return "<item jid='" + XmppStanzaReader.escape(contact) + "'" + (name == null ? "" : " name='" + XmppStanzaReader.escape(name) + "'")
                    + " subscription='" + subscription + "'" + ("out".equals(owner.pending.get(contact)) ? " ask='subscribe'" : "") + ">"
                    + (number == null ? "" : "<elvavoContact><normalizedPhoneNumber>" + XmppStanzaReader.escape(number) + "</normalizedPhoneNumber></elvavoContact>")
                    + "</item>";
        }
    }

    // ---- user.sourcing --------------------------------------------------------------------------------------------

    private String sourcing(XmppServer server, MessagingStore.User user, String type, JsonNode request, ObjectNode answer) {
        answer.put("@type", type.replace("Request", "Response"));
        switch (type) {
            case "FindSingleUserRequest": {
                String value = request.path("attributeValue").asText("");
                boolean byPin = "PIN".equals(request.path("attributeType").asText());
                MessagingStore.User found = null;
                for (MessagingStore.User u : users()) {
                    if (u == user) continue;
                    boolean match = byPin ? value.equalsIgnoreCase(pins.get(u.username)) : hasPhoneNumber(u, value);
                    if (match && !"true".equals(preference(u, byPin ? "com.elvavo.privacy.exclude.search.direct.pin" : "com.elvavo.privacy.exclude.search.direct.phone"))) found = u;
                }
                if (found == null) return "item-not-found";
                answer.set("result", details(server, user, found));
                return null;
            }
            case "FindUsersByLocationRequest": {
                double lat = request.path("currentLatitude").asDouble(), lon = request.path("currentLongitude").asDouble();
                double radius = request.path("requiredRadius").asDouble(1000);
                locations.put(user.username, new double[]{lat, lon});
                ArrayNode found = answer.putArray("recommendations");
                for (MessagingStore.User u : users()) {
                    double[] there = locations.get(u.username);
                    if (u == user || there == null) continue;
                    double metres = distance(lat, lon, there[0], there[1]);
                    if (metres <= radius) found.add(((ObjectNode) details(server, user, u)).put("distance", metres));
                }
                return null;
            }
            case "GetRecommendationsRequest": {
                // contacts of the user's contacts that are not the user's contacts yet (and not dismissed)
                ArrayNode found = answer.putArray("recommendations");
                Set<String> mine, seen = new LinkedHashSet<>();
                synchronized (user) {
                    mine = new LinkedHashSet<>(user.roster.keySet());
                }
                for (String contact : mine) {
                    MessagingStore.User c = store.userOfJid(contact);
                    if (c == null) continue;
                    synchronized (c) {
                        seen.addAll(c.roster.keySet());
                    }
                }
                seen.removeAll(mine);
                seen.remove(user.username + "@" + server.domain);
                seen.removeAll(dismissed.getOrDefault(user.username, new LinkedHashSet<>()));
                for (String jid : seen) {
                    MessagingStore.User u = store.userOfJid(jid);
                    if (u != null) found.add(((ObjectNode) details(server, user, u)).put("reason", "MUTUAL_FRIEND").put("verified", false).put("promoted", false));
                }
                return null;
            }
            case "RemoveRecommendationRequest":
                dismissed.computeIfAbsent(user.username, k -> ConcurrentHashMap.newKeySet())
                        .add(request.path("targetUsername").asText() + "@" + request.path("targetCarrierName").asText(server.domain));
                return null;
            case "ReportUserRequest": {
                if (store.user(request.path("targetUsername").asText(null)) == null) return "item-not-found";
                synchronized (reports) {
                    reports.add(new String[]{user.username, request.path("targetUsername").asText(), request.path("reason").asText(null)});
                }
                return null;
            }
            default:
                return "feature-not-implemented";
        }
    }

    private boolean hasPhoneNumber(MessagingStore.User u, String e164) {
        String digits = e164.replaceAll("\\D", "");
        if ("PHONE_NUMBER".equals(u.identifierType) && u.username.replaceAll("\\D", "").equals(digits)) return true;
        for (String[] identity : identities.getOrDefault(u.username, new ArrayList<>())) {
            if ("PHONE_NUMBER".equals(identity[1]) && store.usernameFor(identity[0], identity[1], identity[2]).replaceAll("\\D", "").equals(digits)) return true;
        }
        return false;
    }

    /** UserDetails as the SDK reads them: user name, carrier, profile attributes, and whether already a contact. */
    private JsonNode details(XmppServer server, MessagingStore.User asker, MessagingStore.User u) {
        ObjectNode d = SignupHttpServer.JSON.createObjectNode();
        d.put("username", u.username).put("carrierName", server.domain);
        ArrayNode attributes = d.putArray("attributes");
        synchronized (u) {
            for (Map.Entry<String, String> e : u.profile.entrySet()) attributes.addObject().put("name", e.getKey()).put("value", e.getValue());
        }
        synchronized (asker) {
            d.put("friend", asker.roster.containsKey(u.username + "@" + server.domain));
        }
        return d;
    }

    private static String preference(MessagingStore.User u, String name) {
        synchronized (u) {
            return u.preferences.get(name);
        }
    }

    private List<MessagingStore.User> users() {
        List<MessagingStore.User> all = new ArrayList<>();
        all.addAll(store.users());
        return all;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- device.manager -------------------------------------------------------------------------------------------

    String devices(XmppServer server, XmppSession session, String type, JsonNode request, ObjectNode answer) {
        MessagingStore.User user = session.user;
        String thisDevice = session.jid.substring(session.jid.indexOf('/') + 1);
        switch (type) {
            case "ActiveDeviceListRequest": {
                answer.put("@type", "ActiveDeviceListResponse");
                ArrayNode list = answer.putArray("devices");
                synchronized (user) {
                    for (MessagingStore.Device d : user.devices.values()) {
                        list.addObject().put("id", d.id).put("platform", d.platform).put("device_model", d.model).put("os_version", d.osVersion)
                                .put("last_seen_timestamp", d.lastSeen).put("applicationIdentifier", store.settings.get("appIdentifier"));
                    }
                }
                return null;
            }
            case "DeactivateDeviceRequest":
            case "DeactivateAllDevices": {
                boolean all = type.equals("DeactivateAllDevices");
                boolean includeThis = request.path("include_this").asBoolean(false);
                String target = request.path("target_device_id").asText(null);
                synchronized (user) {
                    if (!all && !user.devices.containsKey(target)) return "item-not-found";
                    user.devices.values().removeIf(d -> all ? includeThis || !d.id.equals(thisDevice) : d.id.equals(target));
                }
                answer.put("@type", "GenericOperationResponse");
                answer.putArray("attributes");
                // sessions of removed devices end (after this answer has gone)
                new Thread(() -> {
                    for (XmppSession s : server.online(MessagingStore.bare(session.jid))) {
                        synchronized (user) {
                            if (!user.devices.containsKey(s.jid.substring(s.jid.indexOf('/') + 1))) s.close();
                        }
                    }
                }).start();
                return null;
            }
            default:
                return "feature-not-implemented";
        }
    }

    // ---- rate -----------------------------------------------------------------------------------------------------

    /** The carrier's charging rates (off-net calls and SMS by destination) and exchange rates, as GetRatesResponse. */
    private String rates(JsonNode request, ObjectNode answer) {
        int currency = Integer.parseInt(setting("currency"));
        answer.put("@type", "GetRatesResponse");
        ArrayNode charging = answer.putArray("chargingRates");
        String[] types = {"OFFNET_CALL", "SMS"};
        for (int t = 0; t < types.length; t++) {
            ObjectNode table = charging.addObject();
            table.put("id", types[t].toLowerCase(Locale.ROOT) + "-" + etag(setting("rates"))).put("carrier", store.settings.get("carrier")).put("currency", currency)
                    .put("type", types[t]).put("startDate", "2020-01-01 00:00:00").put("endDate", "2099-12-31 23:59:59");
            ArrayNode rates = table.putArray("rates");
            for (String entry : setting("rates").split(",")) {
                String[] f = entry.trim().split(":");
                rates.addObject().put("name", new Locale("", f[0]).getDisplayCountry(Locale.ENGLISH)).put("packageId", "standard")
                        .put("destinationCountryCode", f[0]).put("originArea", request.path("originCountryCode").asText(null))
                        .put("homeArea", request.path("homeCountryCode").asText(null)).put("rate", f[1 + t]).put("rateUnit", t == 0 ? "min" : "sms")
                        .put("connectionFee", t == 0 ? f[3] : "0").put("blocked", false)
                        .putArray("destinationPrefixes").add(String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(f[0])));
            }
        }
        ObjectNode exchange = answer.putArray("exchangeRates").addObject();
        exchange.put("id", "fx-" + etag(setting("exchangeRates"))).put("carrier", store.settings.get("carrier"));
        ArrayNode fx = exchange.putArray("rates");
        int from = currencyOf(request.path("fromCurrencyCountryCode").asText("US"));
        for (String entry : setting("exchangeRates").split(",")) {
            String[] f = entry.trim().split(":");
            if (Integer.parseInt(f[0]) == from || Integer.parseInt(f[0]) == currency) {
                fx.addObject().put("fromCurrency", Integer.parseInt(f[0])).put("toCurrency", currency).put("rate", f[1]).put("precision", 2)
                        .put("displayFormatInDollar", "%.2f").put("displayFormatInCent", "%.0f");
            }
        }
        answer.put("chargingRateEtag", etag(setting("rates") + setting("currency")));
        answer.put("exchangeRateEtag", etag(setting("exchangeRates") + setting("currency")));
        return null;
    }

    private static int currencyOf(String region) {
        try {
            return Currency.getInstance(new Locale("", region)).getNumericCode();
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /** ISO region of the user: its sign-up country, else that of its phone number, else the carrier's (VoIP prefix). */
    String regionOf(MessagingStore.User user) {
        PhoneNumberUtil phones = PhoneNumberUtil.getInstance();
        String cc = user.countryCode;
        if (cc != null && cc.matches("[A-Za-z]{2}")) return cc.toUpperCase(Locale.ROOT);
        if (cc != null && cc.replaceAll("\\D", "").length() > 0) return phones.getRegionCodeForCountryCode(Integer.parseInt(cc.replaceAll("\\D", "")));
        if ("PHONE_NUMBER".equals(user.identifierType)) {
            try {
                return phones.getRegionCodeForNumber(phones.parse(user.username, null));
            } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                // not a number after all: the carrier's country
            }
        }
        return phones.getRegionCodeForCountryCode(Integer.parseInt(store.settings.get("voipPrefix")));
    }

    // ---- store ----------------------------------------------------------------------------------------------------

    /**
     * The store's catalogue (categories and items of the settings) and each user's transactions: a checkout opens
     * one, a claim completes it (free items only: no Google Play receipt can be checked here), applyings list the
     * completed ones.
     */
    private String storefront(MessagingStore.User user, String type, JsonNode request, ObjectNode answer) {
        answer.put("@type", type.replace("Request", "Response"));
        switch (type) {
            case "GetCategoriesRequest": {
                ArrayNode categories = answer.putArray("categories");
                String[] entries = setting("storeCategories").split(",");
                for (int i = 0; i < entries.length; i++) {
                    String[] f = entries[i].trim().split(":");
                    categories.addObject().put("identifier", f[0]).put("display", i + 1).putObject("name").put("en", f[1]);
                }
                return null;
            }
            case "GetItemsRequest": {
                ArrayNode items = answer.putArray("items");
                int first = request.path("first").asInt(0), max = request.path("max").asInt(0), seen = 0;
                for (ObjectNode item : catalogue()) {
                    if (!item.path("categories").get(0).asText().equals(request.path("category").asText())) continue;
                    if (seen++ >= first && (max <= 0 || items.size() < max)) items.add(item);
                }
                return null;
            }
            case "GetItemDetailsRequest": {
                ObjectNode item = item(request.path("identifier").asText());
                if (item == null) return "item-not-found";
                answer.set("item", item);
                return null;
            }
            case "CheckoutRequest": {
                ObjectNode item = item(request.path("item").asText());
                if (item == null) return "item-not-found";
                if (!item.path("freeItem").asBoolean() && "Free".equals(request.path("paymentType").asText())) return "forbidden";
                String transaction = MessagingStore.randomHex(10);
                ObjectNode applying = SignupHttpServer.JSON.createObjectNode().put("transactionId", transaction).put("item", item.path("identifier").asText());
                applying.set("categories", item.get("categories"));
                applying.set("name", item.get("name"));
                applying.put("product", item.path("product").asText(null)).put("consumable", false).putObject("attributes");
                transactions.put(transaction, new Object[]{user.username, applying, false});
                answer.put("transactionId", transaction);
                return null;
            }
            case "ClaimRequest":
            case "CancelRequest":
            case "FailRequest": {
                Object[] t = transactions.get(request.path("transactionId").asText());
                if (t == null || !t[0].equals(user.username)) return "item-not-found";
                ObjectNode applying = (ObjectNode) t[1];
                if (!type.equals("ClaimRequest")) {
                    transactions.remove(applying.path("transactionId").asText());
                    answer.put("@type", "ClaimResponse");
                    return null;
                }
                if (!item(applying.path("item").asText()).path("freeItem").asBoolean()) return "forbidden";
                t[2] = true;
                applying.put("purchaseTimestamp", XmppServer.stamp(System.currentTimeMillis()));
                answer.set("applying", applying);
                return null;
            }
            case "GetMyApplyingsRequest":
            case "ApplyRequest":
            case "BulkApplyRequest": {
                Set<String> wanted = new LinkedHashSet<>();
                for (JsonNode id : request.path("transactionIds")) wanted.add(id.asText());
                if (type.equals("ApplyRequest")) wanted.add(request.path("transactionId").asText());
                ArrayNode applyings = SignupHttpServer.JSON.createArrayNode();
                for (Object[] t : transactions.values()) {
                    ObjectNode applying = (ObjectNode) t[1];
                    if (t[0].equals(user.username) && (Boolean) t[2] && (wanted.isEmpty() || wanted.contains(applying.path("transactionId").asText()))) applyings.add(applying);
                }
                if (type.equals("ApplyRequest")) {
                    if (applyings.size() == 0) return "item-not-found";
                    answer.set("applying", applyings.get(0));
                } else {
                    answer.set("applyings", applyings);
                }
                return null;
            }
            default:
                return "feature-not-implemented";
        }
    }

    /** The items of the settings, as ServerItem reads them. */
    private List<ObjectNode> catalogue() {
        List<ObjectNode> items = new ArrayList<>();
        String[] entries = setting("storeItems").split(",");
        for (int i = 0; i < entries.length; i++) {
            String[] f = entries[i].trim().split(":");
            ObjectNode item = SignupHttpServer.JSON.createObjectNode().put("identifier", f[0]).put("display", i + 1).put("price", f[3])
                    .put("freeItem", Double.parseDouble(f[3]) == 0).put("product", f[1]);
            item.putObject("name").put("en", f[2]);
            item.putArray("categories").add(f[1]);
            item.putObject("attributes");
            items.add(item);
        }
        return items;
    }

    private ObjectNode item(String identifier) {
        for (ObjectNode item : catalogue()) if (item.path("identifier").asText().equals(identifier)) return item;
        return null;
    }

    // ---- the generic custom request -------------------------------------------------------------------------------

    /** The carrier's generic request: answered with what it knows of the asker and what it was asked. */
    private void custom(XmppServer server, XmppSession session, String id, String to, Element request) throws IOException {
        ObjectNode answer = SignupHttpServer.JSON.createObjectNode();
        StringBuilder attributes = new StringBuilder();
        for (int i = 0; i < request.getAttributes().getLength(); i++) {
            org.w3c.dom.Node a = request.getAttributes().item(i);
            if (a.getNodeName().startsWith("xmlns")) continue;
            attributes.append(' ').append(a.getNodeName()).append("='").append(XmppStanzaReader.escape(a.getNodeValue())).append("'");
            answer.with("attributes").put(a.getNodeName(), a.getNodeValue());
        }
        MessagingStore.User user = session.user;
        answer.put("jid", MessagingStore.bare(session.jid)).put("country", regionOf(user)).put("time", XmppServer.stamp(System.currentTimeMillis()));
        synchronized (user) {
            answer.put("contacts", user.roster.size()).put("devices", user.devices.size());
        }
        String payload = request.getTextContent().trim();
        if (!payload.isEmpty()) {
            try {
                answer.set("request", SignupHttpServer.JSON.readTree(payload));
            } catch (IOException e) {
                answer.put("request", payload);
            }
        }
        result(session, id, to, "<response xmlns='" + GENERIC_NS + "'" + attributes + ">"
                + XmppStanzaReader.escape(SignupHttpServer.JSON.writeValueAsString(answer)) + "</response>");
    }

    // ---- helpers --------------------------------------------------------------------------------------------------

    static String etag(String content) {
        return Integer.toHexString(content.hashCode());
    }

    static void result(XmppSession session, String id, String from, String child) {
        session.send("<iq type='result' id='" + XmppStanzaReader.escape(id) + "' to='" + XmppStanzaReader.escape(session.jid) + "'"
                + (from == null || from.isEmpty() ? "" : " from='" + XmppStanzaReader.escape(from) + "'") + ">" + child + "</iq>");
    }

    static void error(XmppSession session, String id, String from, String type, String condition) {
        session.send("<iq type='error' id='" + XmppStanzaReader.escape(id) + "' to='" + XmppStanzaReader.escape(session.jid) + "'"
                + (from == null || from.isEmpty() ? "" : " from='" + XmppStanzaReader.escape(from) + "'") + "><error type='" + type + "'><" + condition
                + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
    }
}
