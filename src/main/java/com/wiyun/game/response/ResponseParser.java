/*
 * Turns a server response body into a typed result stored on the GameEvent that describes the
 * request. parseResponse reads event.statusCode and event.type and hands the body to a private
 * parser chosen by type; each parser reads it through toJson, which also accepts a bare JSON
 * array. Parsers write result and, for list bodies, totalCount, signature or appPoint, skipping
 * entries whose model class returns null. A status of 300 or more, an exception, or a parser that
 * sets failed all lead to one closing step in parseResponse that tries to replace result with a
 * message text. The class keeps no state of its own, and every output goes into the event passed
 * in.
 */
package com.wiyun.game.response;

import com.wiyun.game.ResourceHelper;
import com.wiyun.game.model.app.MarketApp;
import com.wiyun.game.model.payload.AuthInfo;
import com.wiyun.game.model.payload.Accomplisher;
import com.wiyun.game.model.payload.UnlockedAchievement;
import com.wiyun.game.model.payload.App;
import com.wiyun.game.model.payload.AppShare;
import com.wiyun.game.model.payload.ChallengeBundle;
import com.wiyun.game.model.payload.ReceivedChallenge;
import com.wiyun.game.model.payload.ChallengeDefinition;
import com.wiyun.game.model.payload.ChallengeRecord;
import com.wiyun.game.model.payload.ChallengeRequest;
import com.wiyun.game.model.payload.ChallengeResult;
import com.wiyun.game.model.payload.ChallengeState;
import com.wiyun.game.model.payload.ChallengeStats;
import com.wiyun.game.model.payload.ExchangeRate;
import com.wiyun.game.model.payload.GameSettings;
import com.wiyun.game.model.payload.InboxMessage;
import com.wiyun.game.model.payload.PrivateMessage;
import com.wiyun.game.model.payload.Leaderboard;
import com.wiyun.game.model.payload.PendingInvite;
import com.wiyun.game.model.payload.PurchaseRecord;
import com.wiyun.game.model.payload.RechargeRecord;
import com.wiyun.game.model.payload.Reply;
import com.wiyun.game.model.payload.ScoreEntry;
import com.wiyun.game.model.payload.StoreItem;
import com.wiyun.game.model.payload.Slot;
import com.wiyun.game.model.payload.StatusDetail;
import com.wiyun.game.model.payload.ThreadItem;
import com.wiyun.game.model.payload.Topic;
import com.wiyun.game.model.payload.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse response
 */
public class ResponseParser {
    /**
     * Fills event.result, and for some types totalCount, signature or appPoint, from the raw body,
     * and leaves event.failed true when the response cannot be used. The caller must set
     * event.statusCode and event.type before calling, since both steer what happens here.
     */
    public static void parseResponse(String response, GameEvent event) {
        try {
            // A status of 300 or more skips parsing entirely. The raw body is stored as the result
            // so the failure step below can pull its "msg" field out. For example, a 404 with
            // {"msg":"gone"} ends with result "gone", while a 500 ends with the server-error
            // string whatever the body says.
            if (event.statusCode >= 300) {
                event.result = response;
                event.failed = true;
            } else {
                // Each case maps request types to one parser, and types share a parser when their
                // bodies have the same shape. A type with no case falls to the default, which
                // leaves result as it was and failed false.
                switch (event.type) {
                    case 1:
                        parseUserId(response, event);
                        break;
                    case 3:
                    case 4:
                        parseUserOrNameList(response, event);
                        break;
                    case 5:
                        parseUserInfo(response, event);
                        break;
                    case 6:
                        parseStatusDetail(response, event);
                        break;
                    case 8:
                        parseGameDetail(response, event);
                        break;
                    case 9:
                        parseBoardPage(response, event);
                        break;
                    case 10:
                    case 11:
                    case 12:
                        parseScorePage(response, event);
                        break;
                    case 13:
                        parseScoreDetail(response, event);
                        break;
                    case 17:
                        parseRank(response, event);
                        break;
                    // Types 2, 19 and 97 all read the body as a single UserProfile.
                    case 2:
                    case 19:
                    case 97:
                        parseProfile(response, event);
                        break;
                    case 23:
                        parseAvatar(response, event);
                        break;
                    case 26:
                        parseOpponentPage(response, event);
                        break;
                    case 27:
                        parseFriendList(response, event);
                        break;
                    case 28:
                        parseFriendPage(response, event);
                        break;
                    case 29:
                        parsePendingInvitePage(response, event);
                        break;
                    case 36:
                    case 77:
                        parseAppPage(response, event);
                        break;
                    case 37:
                        parseFirstApp(response, event);
                        break;
                    case 38:
                        parseInvitationPage(response, event);
                        break;
                    case 43:
                    case 44:
                        parseAchievementPage(response, event);
                        break;
                    case 45:
                        parseAccomplisherPage(response, event);
                        break;
                    case 48:
                        parseChallengeBoard(response, event);
                        break;
                    case 50:
                        parseChallengeFeed(response, event);
                        break;
                    case 52:
                        parseReceivedChallengePage(response, event);
                        break;
                    case 53:
                        parseChallengePage(response, event);
                        break;
                    case 54:
                        parseChallengeDetail(response, event);
                        break;
                    case 55:
                        parseChallengeDefinition(response, event);
                        break;
                    case 62:
                        parseTopicPage(response, event);
                        break;
                    case 64:
                        parseReplyThread(response, event);
                        break;
                    case 68:
                        parseUserPointPage(response, event);
                        break;
                    case 69:
                        parseUserPage(response, event);
                        break;
                    case 70:
                        parseThreadList(response, event);
                        break;
                    case 71:
                        parseMessageList(response, event);
                        break;
                    case 73:
                        parsePrivateMessage(response, event);
                        break;
                    case 74:
                        parseNoticeList(response, event);
                        break;
                    case 76:
                        parsePurchaseRecord(response, event);
                        break;
                    case 78:
                        parseChallengeState(response, event);
                        break;
                    case 79:
                        parseSlotPage(response, event);
                        break;
                    case 82:
                        parseOrderId(response, event);
                        break;
                    case 83:
                    case 84:
                    // Three request types all answer with just a "redirect_url" string.
                    case 85:
                        parseRedirectUrl(response, event);
                        break;
                    case 86:
                        parseRechargeHistory(response, event);
                        break;
                    case 87:
                        parseRechargeRecord(response, event);
                        break;
                    case 88:
                        parseExchangeRates(response, event);
                        break;
                    case 89:
                        parseSingleItem(response, event);
                        break;
                    case 90:
                        parseItemList(response, event);
                        break;
                    case 91:
                        parseSigItemList(response, event);
                        break;
                    case 92:
                        parseTransactionId(response, event);
                        break;
                    case 93:
                        parseItemsSig(response, event);
                        break;
                    case 95:
                        parseAuthInfos(response, event);
                        break;
                    case 96:
                        parseRawText(response, event);
                        break;
                    case 123:
                        parseMarketApps(response, event);
                        break;
                    // forum: a new topic (63) and a topic followed or not (66, 67); a reply (65)
                    case 63:
                    case 66:
                    case 67:
                        parseTopic(response, event);
                        break;
                    case 65:
                        parseReply(response, event);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null body or one that is not the JSON the parser reads (even
            // with a success status), marks the event failed and falls through to the message
            // handling below.
            event.failed = true;
        }

        // This step runs for all three failure causes: a bad status, an exception, or a parser
        // that set failed. With no result, or with status 500, result becomes the string
        // ResourceHelper returns for "wy_toast_server_error". Otherwise the body is parsed again,
        // and its "msg" field replaces the result, as "" when the field is absent.
        if (event.failed) {
            if (event.result == null || event.statusCode == 500) {
                event.result = ResourceHelper.getString("wy_toast_server_error");
            } else {
                try {
                    // If the body is not JSON this throws, and result keeps its current value.
                    // After a bad status, that value is the raw body text.
                    JSONObject json = toJson(response);
                    event.result = json.optString("msg");
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Builds a List of MarketApp from "items"; null parses are skipped.
     */
    private static void parseMarketApps(String response, GameEvent event) throws JSONException {
        JSONArray items = toJson(response).optJSONArray("items");
        List<MarketApp> list = new ArrayList<MarketApp>();
        // Testing items in the loop condition turns a missing or non-array "items" into an empty
        // list rather than a NullPointerException. An element that is not an object makes
        // getJSONObject throw, which fails the whole event in parseResponse.
        for (int i = 0; items != null && i < items.length(); i++) {
            MarketApp app = MarketApp.parse(items.getJSONObject(i));
            if (app != null) {
                list.add(app);
            }
        }
        event.result = list;
    }

    /**
     * Type 96 keeps the body unparsed, so a body that is not JSON still succeeds here.
     */
    private static void parseRawText(String response, GameEvent event) throws JSONException {
        event.result = response;
    }

    /**
     * AuthInfo entries are read from "items", and any that AuthInfo.parse returns as null are left
     * out. With no "items" array the result is an empty list, not a failure.
     */
    private static void parseAuthInfos(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                AuthInfo ai = AuthInfo.parse(payload);

                if (ai != null) {
                    list.add(ai);
                }
            }
        }
        event.result = list;
    }

    /**
     * optString yields "" rather than null when "redirect_url" is missing, so the event still
     * counts as successful.
     */
    private static void parseRedirectUrl(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = json.optString("redirect_url");
    }

    /**
     * A missing "order_id" gives "" and no failure.
     */
    private static void parseOrderId(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = json.optString("order_id");
    }

    /**
     * Unlike most single-object parsers here, a null RechargeRecord is stored as is and does not
     * set failed.
     */
    private static void parseRechargeRecord(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = RechargeRecord.parse(json);
    }

    /**
     * Exchange rates come as "items" with no count read, so totalCount is left untouched.
     */
    private static void parseExchangeRates(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                ExchangeRate er = ExchangeRate.fromJson(payload);

                if (er != null) {
                    list.add(er);
                }
            }
        }
        event.result = list;
    }

    /**
     * For paged recharge records, totalCount from "total_count" and signature from "items_sig" (0
     * and "" when absent) go with the list. Each element is read by RechargeRecord.parse, the same
     * reader type 87 uses for one record.
     */
    private static void parseRechargeHistory(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        event.signature = json.optString("items_sig");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                RechargeRecord ri = RechargeRecord.parse(payload);

                if (ri != null) {
                    list.add(ri);
                }
            }
        }
        event.result = list;
    }

    /**
     * Holds a single StoreItem; a null parse is left as a null result, without setting failed.
     */
    private static void parseSingleItem(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = StoreItem.fromJson(json);
    }

    /**
     * Only the "items_sig" string is kept, and an absent key gives "".
     */
    private static void parseItemsSig(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = json.optString("items_sig");
    }

    /**
     * Both result and signature are set here. result holds "items_sig", and signature holds only
     * the first entry of the "transaction_id" array. With ["t1","t2"], signature becomes "t1" and
     * "t2" is dropped. A missing or empty array leaves signature as it was.
     */
    private static void parseTransactionId(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = json.optString("items_sig");
        JSONArray tids = json.optJSONArray("transaction_id");
        if (tids != null && tids.length() > 0) {
            event.signature = tids.optString(0);
        }
    }

    /**
     * Same shape as parseItemList, plus the "items_sig" value stored in signature.
     */
    private static void parseSigItemList(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        event.signature = json.optString("items_sig");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                StoreItem it = StoreItem.fromJson(payload);

                if (it != null) {
                    list.add(it);
                }
            }
        }
        event.result = list;
    }

    /**
     * A paged List of StoreItem, with totalCount from "total_count" (0 if absent).
     */
    private static void parseItemList(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                StoreItem item = StoreItem.fromJson(payload);

                if (item != null) {
                    list.add(item);
                }
            }
        }
        event.result = list;
    }

    /**
     * A paged List of PrivateMessage; null parses are skipped.
     */
    private static void parseMessageList(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        // total_count is read from the body, not derived from the list, so skipped entries do not
        // lower it.
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                PrivateMessage item = PrivateMessage.fromJson(payload);

                if (item != null) {
                    list.add(item);
                }
            }
        }
        event.result = list;
    }

    /**
     * ThreadItem page: totalCount comes from "total_count", and entries that ThreadItem.parse
     * returns as null are dropped without affecting that count.
     */
    private static void parseThreadList(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                ThreadItem ti = ThreadItem.parse(payload);

                if (ti != null) {
                    list.add(ti);
                }
            }
        }
        event.result = list;
    }

    /**
     * UserProfile page for type 69. The same reading loop appears in parseOpponentPage,
     * parseFriendList, parseFriendPage and parseUserPointPage, which differ only in whether
     * total_count or app_point is read.
     */
    private static void parseUserPage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                UserProfile up = UserProfile.parse(payload);

                if (up != null) {
                    list.add(up);
                }
            }
        }
        event.result = list;
    }

    /**
     * A single PrivateMessage; a null parse marks the event failed, which then yields the
     * server-error text.
     */
    private static void parsePrivateMessage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = PrivateMessage.fromJson(json);
        if (event.result == null) {
            event.failed = true;
        }
    }

    /**
     * A null PurchaseRecord marks the event failed. Since result is then null, parseResponse
     * replaces it with the server-error text.
     */
    private static void parsePurchaseRecord(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = PurchaseRecord.parse(json);
        if (event.result == null) {
            event.failed = true;
        }
    }

    /**
     * A null from ChallengeState.parse is treated as failure, and because result is null the event
     * ends with the server-error text.
     */
    private static void parseChallengeState(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = ChallengeState.parse(json);
        if (event.result == null) {
            event.failed = true;
        }
    }

    /**
     * Reads through ChallengeDefinition.parseDetail, not parse. A null result fails the event.
     */
    private static void parseChallengeDefinition(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = ChallengeDefinition.parseDetail(json);
        if (event.result == null) {
            event.failed = true;
        }
    }

    /**
     * Only the first element that App.parse accepts is kept, and the loop stops there. If none
     * parses, or "items" is absent, result is never assigned and failed stays false, so the event
     * keeps whatever result it already held.
     */
    private static void parseFirstApp(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                App app = App.parse(payload);

                if (app != null) {
                    event.result = app;
                    break;
                }
            }
        }
    }

    /**
     * Types 27 and 28 read the same UserProfile list, and neither parser sets totalCount.
     */
    private static void parseFriendList(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                UserProfile up = UserProfile.parse(payload);
                if (up != null) {
                    list.add(up);
                }
            }
        }
        event.result = list;
    }

    /**
     * A paged List of InboxMessage built with parse, unlike the PrivateMessage lists.
     */
    private static void parseNoticeList(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        // InboxMessage entries are counted by the body's "total_count", 0 when absent.
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                InboxMessage ni = InboxMessage.parse(payload);

                if (ni != null) {
                    list.add(ni);
                }
            }
        }
        event.result = list;
    }

    /**
     * Slot page: an entry that is not an object throws and fails the whole page, while a null Slot
     * is just skipped.
     */
    private static void parseSlotPage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                Slot slot = Slot.parse(payload);

                if (slot != null) {
                    list.add(slot);
                }
            }
        }
        event.result = list;
    }

    /**
     * Besides totalCount, this page carries "app_point" into event.appPoint, 0 when absent. The
     * list holds UserProfile entries.
     */
    private static void parseUserPointPage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        event.appPoint = json.optInt("app_point");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                UserProfile up = UserProfile.parse(payload);
                if (up != null) {
                    list.add(up);
                }
            }
        }
        event.result = list;
    }

    /**
     * A paged List of ReceivedChallenge.
     */
    private static void parseReceivedChallengePage(String response,
                                             GameEvent event) throws JSONException {
        // totalCount is set before the items are read, so it stays set even if a bad element then
        // throws.
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                ReceivedChallenge rc = ReceivedChallenge.fromJson(payload);
                if (rc != null) {
                    list.add(rc);
                }
            }
        }
        event.result = list;
    }

    /**
     * Builds one list from two sources. The "topic" object, parsed as a Reply, comes first when
     * present, followed by each element of "items" in order. For example, a body with a topic and
     * two items yields three Reply entries, with index 0 being the topic. totalCount comes from
     * "total_count" and is not adjusted for the added topic entry.
     */
    private static void parseReplyThread(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        List list = new ArrayList();
        JSONObject payload = json.optJSONObject("topic");
        if (payload != null) {
            Reply r = Reply.parse(payload);
            if (r != null) {
                list.add(r);
            }
        }
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                payload = items.getJSONObject(i);
                Reply r = Reply.parse(payload);

                if (r != null) {
                    list.add(r);
                }
            }
        }
        event.result = list;
    }

    /**
     * Topic page, with the same counting and null-skipping rules as the other paged lists.
     */
    private static void parseTopicPage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        List list = new ArrayList();
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                Topic topic = Topic.parse(payload);

                if (topic != null) {
                    list.add(topic);
                }
            }
        }
        event.result = list;
    }

    /**
     * Each entry is a ChallengeStats record, and totalCount comes from "total_count".
     */
    private static void parseChallengeFeed(String response,
                                           GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                ChallengeStats cds = ChallengeStats.parse(payload);
                if (cds != null) {
                    list.add(cds);
                }
            }
        }
        event.result = list;
    }

    /**
     * A null StatusDetail fails the event.
     */
    private static void parseStatusDetail(String response,
                                          GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = StatusDetail.parse(json);
        if (event.result == null) {
            event.failed = true;
        }
    }

    /**
     * signature receives the whole raw body text alongside the parsed GameSettings in result. A
     * null GameSettings fails the event, although signature has already been set.
     */
    private static void parseGameDetail(String response,
                                        GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = GameSettings.parse(json);
        event.signature = response;
        if (event.result == null) {
            event.failed = true;
        }
    }

    /**
     * Type 5 reads the body itself as one UserProfile, the same as parseProfile but reached from a
     * different type.
     */
    private static void parseUserInfo(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = UserProfile.parse(json);
        if (event.result == null) {
            event.failed = true;
        }
    }

    /**
     * An empty board list is treated as failure: failed is set and result gets the server-error
     * text here. Because that result is non-null and the status is below 300, parseResponse then
     * parses the body again and replaces it with the body's "msg" value, or "" when absent.
     */
    private static void parseBoardPage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        List list = new ArrayList();
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                Leaderboard lb = Leaderboard.parse(payload);

                if (lb != null) {
                    list.add(lb);
                }
            }
        }
        if (list.isEmpty()) {
            event.failed = true;
            event.result = ResourceHelper.getString("wy_toast_server_error");
        } else {
            event.result = list;
        }
    }

    /**
     * Types 10, 11 and 12 share this score reader, with totalCount from "total_count".
     */
    private static void parseScorePage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        List list = new ArrayList();
        JSONArray scores = json.optJSONArray("items");
        if (scores != null) {
            int len = scores.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = scores.getJSONObject(i);
                ScoreEntry se = ScoreEntry.parse(payload);

                // Rank is taken from the position in the list
                if (se != null) {
                    // Ranks follow the array index, not the count of kept entries. If the second
                    // of three items parses to null, the list holds ranks 1 and 3.
                    se.setRank(i + 1);
                    list.add(se);
                }
            }
        }
        event.result = list;
    }


    /**
     * A single ScoreEntry with its "rank"; a null parse is not treated as failure.
     */
    private static void parseScoreDetail(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        ScoreEntry se = ScoreEntry.parse(json);
        if (se != null) {
            // Here the rank comes from the body's "rank" field, 0 when absent, rather than from a
            // list position.
            se.setRank(json.optInt("rank"));
        }
        event.result = se;
    }

    /**
     * The rank is stored in totalCount and result is left untouched. A missing "rank" gives 0.
     */
    private static void parseRank(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("rank");
    }

    /**
     * The body is read as one UserProfile, and null fails the event.
     */
    private static void parseProfile(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = UserProfile.parse(json);
        if (event.result == null) {
            event.failed = true;
        }
    }

    /**
     * For types 3 and 4, the type of result depends on the body. When "new" is true, result is the
     * "username" string ("" if absent). Otherwise it is a List of UserProfile from "items", or ""
     * when that list ends up empty. Callers therefore have to check whether result is a String or
     * a List.
     */
    private static void parseUserOrNameList(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        boolean isNew = json.optBoolean("new");
        if (isNew) {
            event.result = json.optString("username", "");
        } else {
            List list = new ArrayList();
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                int len = items.length();
                for (int i = 0; i < len; i++) {
                    JSONObject item = items.getJSONObject(i);
                    UserProfile up = UserProfile.parse(item);

                    if (up != null) {
                        list.add(up);
                    }
                }
            }
            if (list.isEmpty()) {
                event.result = "";
            } else {
                event.result = list;
            }
        }
    }

    private static void parseUserId(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        // A missing "user_id" gives "" from optString, so the event succeeds with an empty id.
        event.result = json.optString("user_id");
        if (event.result == null) {
            event.failed = true;
        }
    }

    /**
     * Only the "avatar" string is kept, and an absent key gives "".
     */
    private static void parseAvatar(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.result = json.optString("avatar");
    }

    /**
     * PendingInvite page, with totalCount from "total_count" and null parses skipped.
     */
    private static void parsePendingInvitePage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                PendingInvite pi = PendingInvite.parse(payload);

                if (pi != null) {
                    list.add(pi);
                }
            }
        }
        event.result = list;
    }

    /**
     * No total_count is read here, unlike parseOpponentPage, which reads the same UserProfile
     * entries.
     */
    private static void parseFriendPage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                UserProfile up = UserProfile.parse(payload);

                if (up != null) {
                    list.add(up);
                }
            }
        }
        event.result = list;
    }

    /**
     * Opponents are UserProfile entries, and totalCount is read from "total_count".
     */
    private static void parseOpponentPage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                UserProfile up = UserProfile.parse(payload);

                if (up != null) {
                    list.add(up);
                }
            }
        }
        event.result = list;
    }

    /**
     * AppShare entries for type 38, with totalCount from "total_count".
     */
    private static void parseInvitationPage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List invitations = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                AppShare as = AppShare.parse(payload);

                if (as != null) {
                    invitations.add(as);
                }
            }
        }
        event.result = invitations;
    }

    /**
     * Types 36 and 77 share this App page reader. Compare parseFirstApp, which keeps only the
     * first App.
     */
    private static void parseAppPage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                App app = App.parse(payload);

                if (app != null) {
                    list.add(app);
                }
            }
        }
        event.result = list;
    }

    /**
     * A paged List of UnlockedAchievement; shared by types 43 and 44.
     */
    private static void parseAchievementPage(String response, GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        // The same reader serves both types, so both bodies must use "total_count" and "items".
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                UnlockedAchievement am = UnlockedAchievement.fromJson(payload);

                if (am != null) {
                    list.add(am);
                }
            }
        }
        event.result = list;
    }

    /**
     * Accomplisher page: entries whose parse returns null are left out, and totalCount comes from
     * the body.
     */
    private static void parseAccomplisherPage(String response,
                                              GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                Accomplisher a = Accomplisher.parse(payload);

                if (a != null) {
                    list.add(a);
                }
            }
        }
        event.result = list;
    }

    /**
     * ChallengeRecord page for type 53, with totalCount from "total_count".
     */
    private static void parseChallengePage(String response,
                                           GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                ChallengeRecord cd = ChallengeRecord.parse(payload);
                if (cd != null) {
                    list.add(cd);
                }
            }
        }
        event.result = list;
    }

    /**
     * ChallengeRequest page for type 48, with totalCount from "total_count".
     */
    private static void parseChallengeBoard(String response,
                                            GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        event.totalCount = json.optInt("total_count");
        JSONArray items = json.optJSONArray("items");
        List list = new ArrayList();
        if (items != null) {
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject payload = items.getJSONObject(i);
                ChallengeRequest cr = ChallengeRequest.parse(payload);

                if (cr != null) {
                    list.add(cr);
                }
            }
        }
        event.result = list;
    }


    /**
     * The body holds the bundle and its per-user results together. ChallengeBundle.parse reads the
     * top level, then each "items" element goes through ChallengeResult.fromUserJson and is
     * attached with addUser in array order. If the bundle is null, the items are not read and the
     * event fails.
     */
    private static void parseChallengeDetail(String response,
                                             GameEvent event) throws JSONException {
        JSONObject json = toJson(response);
        ChallengeBundle cd = ChallengeBundle.parse(json);
        if (cd != null) {
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                int len = items.length();
                for (int i = 0; i < len; i++) {
                    JSONObject payload = items.getJSONObject(i);
                    ChallengeResult cu = ChallengeResult.fromUserJson(payload);

                    if (cu != null) {
                        cd.addUser(cu);
                    }
                }
            }
        }
        event.result = cd;
        if (event.result == null) {
            event.failed = true;
        }
    }

    /**
     * A single Topic; a null parse marks the event failed.
     */
    private static void parseTopic(String response, GameEvent event) throws JSONException {
        event.result = Topic.parse(toJson(response));
        if (event.result == null) {
            event.failed = true;
        }
    }

    /**
     * A single Reply; a null parse marks the event failed.
     */
    private static void parseReply(String response, GameEvent event) throws JSONException {
        event.result = Reply.parse(toJson(response));
        if (event.result == null) {
            event.failed = true;
        }
    }

    // A top-level array is wrapped into an object under "items"
    private static JSONObject toJson(String response) throws JSONException {
        JSONObject json;
        // Only a body whose very first character is '[' gets wrapped. Whitespace before the
        // bracket sends the array to new JSONObject, which throws. A null body throws a
        // NullPointerException here, which parseResponse's catch also turns into a failure.
        if (response.startsWith("[")) {
            StringBuilder sb = new StringBuilder();
            // For example, [{"id":1}] becomes {"items":[{"id":1}]}. The list parsers then read it
            // like any other body, and since there is no "total_count" key their counts come out
            // 0.
            sb.append('{').append('"').append("items").append('"').append(':');
            sb.append(response);
            sb.append('}');
            json = new JSONObject(sb.toString());
        } else {
            json = new JSONObject(response);
        }
        return json;
    }
}
