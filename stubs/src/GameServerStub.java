/*
 * GameServerStub: a plain stand-in for the game's own server, which cannot be had.
 *
 * This is NOT the real game server. It exists only so that the project's code can run: it answers
 * the POST /<action>.action forms that ApiClient sends, and every reply is computed from what was
 * sent and what it keeps in memory (users, diamonds, games and ranking, chat, mails, sign-in days,
 * lucky spins, strategies, referrals, other-options requests, crash reports). Nothing is written to
 * disk: a restart begins with no users. The game data served at login (jewels, enemies, recipes),
 * the current version and the activation codes are read from the data files in stubs/data/.
 * No real payment exists: diamonds are an in-game currency kept here.
 *
 * Start (Java 17, no compiling needed), from the project root:
 *     java stubs/src/GameServerStub.java [port] [data dir]      (defaults: 18080, stubs/data)
 * It listens on 127.0.0.1 only. Point the app at it with -Djeweltd.server=http://127.0.0.1:18080/
 *
 * Replies are "<html><body>\n{json}\n</body></html>": ApiClient.post takes the JSON from one
 * character after "<body>" up to "</body>", so the newline is that one character. Inside JSON
 * strings "/" is written as "\/" so that no text can close the body early.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class GameServerStub {

    // ---------------------------------------------------------------- kept state

    static class User {
        String id;
        String name;
        int icon = 0;
        String authority = "玩家";
        int money = 0;
        LinkedHashSet<Integer> jewels = new LinkedHashSet<>();
        String heroes = "";
        int spins = 0;
        LocalDate lastSign = null;
        int signStreak = 0;
        String fromer = null;
        List<String> referred = new ArrayList<>();
        boolean claimedReward1 = false;
        boolean claimedReward2 = false;
        Set<String> usedCodes = new HashSet<>();
        List<Map<String, Object>> pushes = new ArrayList<>();
        GameRecord best = null;
        String model = "";
    }

    static class GameRecord {
        int id;
        String userId;
        long score;
        int chapter;
        int hero;
        int difficulty;
        String variant;
        String jewelList;
        List<Object> jewelList2;
        String time;
    }

    static class ChatMessage {
        int id;
        String fromerId;
        String context;
        String time;
    }

    static class StrategyItem {
        int id;
        String creatorId;
        String text;
        LinkedHashSet<String> praisers = new LinkedHashSet<>();
    }

    static class PendingRequest {
        int id;
        String style;
        String fromId;
        String toId;
        int num;
        String cause;
        String state = "pending";
    }

    static final Object LOCK = new Object();
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<Integer, GameRecord> games = new LinkedHashMap<>();
    static final List<ChatMessage> chats = new ArrayList<>();
    static final Map<String, List<StrategyItem>> strategies = new LinkedHashMap<>();
    static final Map<Integer, PendingRequest> requests = new LinkedHashMap<>();
    static final List<Map<String, Object>> crashReports = new ArrayList<>();
    static final List<Map<String, Object>> purchases = new ArrayList<>();
    static final Map<String, Integer> codeUses = new LinkedHashMap<>();
    static int nextGameId = 1;
    static int nextChatId = 1;
    static int nextStrategyId = 1;
    static int nextRequestId = 1;
    static int nextUserNumber = 1;
    static int noticeId = 0;
    static String noticeText = "";

    // ---------------------------------------------------------------- data files

    static String jewelText;
    static String enemyText;
    static String composeText;
    static Set<Integer> jewelIds = new HashSet<>();
    static Set<Integer> luckyIds = new HashSet<>();
    static Map<String, Object> version;
    static List<Object> codes;

    static final int[] SIGN_REWARDS = {50, 60, 70, 90, 110, 130, 160, 200};
    static final int WELCOME_DIAMONDS = 100;
    static final int PHONE_CHANGE_COST = 500;
    static final int GIFT_FEE = 200;
    static final int REWARD_1_GAINER_DIAMOND = 100, REWARD_1_FROMER_DIAMOND = 50, REWARD_1_GAINER_LUCKY = 1;
    static final int REWARD_2_GAINER_DIAMOND = 300, REWARD_2_FROMER_DIAMOND = 100, REWARD_2_GAINER_LUCKY = 2;
    static final int REWARD_2_REFERRALS = 3;
    static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path dataDir = Path.of(args.length > 1 ? args[1] : "stubs/data");
        loadData(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GameServerStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("GameServerStub (stand-in, not the real game server) listening on http://127.0.0.1:" + port + "/");
    }

    @SuppressWarnings("unchecked")
    static void loadData(Path dir) throws IOException {
        List<Object> jewels = (List<Object>) parseJson(Files.readString(dir.resolve("jewel.json")));
        List<Object> enemies = (List<Object>) parseJson(Files.readString(dir.resolve("enemy.json")));
        List<Object> compose = (List<Object>) parseJson(Files.readString(dir.resolve("compose.json")));
        version = (Map<String, Object>) parseJson(Files.readString(dir.resolve("version.json")));
        codes = (List<Object>) parseJson(Files.readString(dir.resolve("codes.json")));
        jewelText = toJson(jewels);
        enemyText = toJson(enemies);
        composeText = toJson(compose);
        for (Object jewel : jewels) jewelIds.add(toInt(((Map<String, Object>) jewel).get("id"), -1));
        // Lucky draws ids 50-57 and the ids of 100 or more whose first recipe has no bonus.
        Map<Integer, List<Object>> firstRecipe = new LinkedHashMap<>();
        for (Object row : compose) {
            List<Object> recipe = (List<Object>) row;
            firstRecipe.putIfAbsent(toInt(recipe.get(3), -1), recipe);
        }
        for (int id : jewelIds) {
            List<Object> recipe = firstRecipe.get(id);
            if (recipe == null) continue;
            boolean plain = (recipe.size() < 6 || toInt(recipe.get(5), 0) == 0) && (recipe.size() < 7 || toInt(recipe.get(6), 0) == 0);
            if ((id >= 50 && id <= 57) || (id >= 100 && plain)) luckyIds.add(id);
        }
    }

    // ---------------------------------------------------------------- transport

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = parseForm(body);
            String path = exchange.getRequestURI().getPath();
            String action = path.substring(path.lastIndexOf('/') + 1);
            Map<String, Object> reply = null;
            if (action.endsWith(".action")) {
                action = action.substring(0, action.length() - ".action".length());
                synchronized (LOCK) {
                    reply = answer(action, params);
                }
            }
            byte[] out;
            int status;
            if (reply == null) {
                status = 404;
                out = ("unknown action: " + action).getBytes(StandardCharsets.UTF_8);
            } else {
                status = 200;
                out = ("<html><body>\n" + toJson(reply) + "\n</body></html>").getBytes(StandardCharsets.UTF_8);
            }
            System.out.println(action + " userid=" + params.get("userid") + " -> " + (reply == null ? status : reply.get("result")));
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** An application/x-www-form-urlencoded body: k=v pairs joined by '&', each part URL-encoded. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String piece : body.split("&")) {
            int eq = piece.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(piece.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(piece.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static Map<String, Object> answer(String action, Map<String, String> p) {
        User user = p.containsKey("userid") ? userFor(p.get("userid")) : null;
        switch (action) {
            case "app_update": return update(p);
            case "app_login": return login(user, p);
            case "app_getmydata": return object("result", "success", "mydata", profile(user, true), "bestdata", bestData(user));
            case "app_getuserdata": return userData(user, p);
            case "app_changename": return changeName(user, p);
            case "app_getuserrank": return ranking(user);
            case "app_getgemedata": return gameData(p);
            case "app_submitscore": return submitScore(user, p);
            case "app_getpublicchat": return publicChat(user, p);
            case "app_sendpublicchat": return sendChat(user, p);
            case "app_deletepublicchat": return deleteChat(user, p);
            case "app_strategy": return strategy(user, p);
            case "app_sign": return sign(user, p);
            case "app_extension": return extension(user, p);
            case "app_shopping": return shopping(user, p);
            case "app_otheroptions": return "true".equals(p.get("back")) ? confirmRequest(user, p) : otherOptions(user, p);
            case "app_error": return crashReport(user, p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- users and profiles

    static User userFor(String id) {
        User user = users.get(id);
        if (user == null) {
            user = new User();
            user.id = id;
            user.name = freeDefaultName();
            users.put(id, user);
            user.pushes.add(object("title", "新手礼包", "content", "欢迎加入游戏！送你 " + WELCOME_DIAMONDS + " 钻石。",
                    "json", object("money", WELCOME_DIAMONDS, "cause", "新手礼包")));
        }
        return user;
    }

    static String freeDefaultName() {
        String name;
        do {
            name = "玩家" + nextUserNumber++;
        } while (userByName(name) != null);
        return name;
    }

    static User userByName(String name) {
        for (User user : users.values()) if (user.name.equals(name)) return user;
        return null;
    }

    static Map<String, Object> profile(User user, boolean own) {
        Map<String, Object> data = recordJson(user.best, user);
        data.put("userid", user.id);
        data.put("name", user.name);
        data.put("icon", user.icon);
        data.put("authority", user.authority);
        data.put("canchangename", own);
        data.put("money", own ? user.money : 0);
        data.put("have_heros", user.heroes);
        data.put("have_jewels", joinIds(user.jewels));
        data.put("TimeSpeedMove", 0);
        data.put("discount", "");
        return data;
    }

    static Map<String, Object> bestData(User user) {
        Map<String, Object> record = recordJson(user.best, user);
        return object("rank", record.get("rank"), "rankper", record.get("rankper"), "score", record.get("score"), "id", record.get("gameid"));
    }

    static Map<String, Object> login(User user, Map<String, String> p) {
        user.model = p.getOrDefault("model", "");
        return object("result", "success", "mydata", profile(user, true), "bestdata", bestData(user),
                "gamedata", object("jewel", jewelText, "enemy", enemyText, "compose", composeText));
    }

    static Map<String, Object> userData(User user, Map<String, String> p) {
        String otherId = p.getOrDefault("otherid", "null");
        User other = users.get(otherId);
        if (other == null) {
            // Unknown ids still get a profile: the client builds one from every reply.
            other = new User();
            other.id = otherId;
            other.name = "未知玩家";
        }
        return object("result", "success", "mydata", profile(other, other == user), "bestdata", bestData(other));
    }

    static Map<String, Object> changeName(User user, Map<String, String> p) {
        String name = p.getOrDefault("newname", "").trim();
        if (name.isEmpty()) return result("名称不可为空");
        if (name.length() > 5) return result("名称长度最大为5字符");
        if (name.contains("作者")) return result("该名称不可使用");
        User holder = userByName(name);
        if (holder != null && holder != user) return result("该名称已被使用");
        user.name = name;
        return result("success");
    }

    // ---------------------------------------------------------------- games and ranking

    static List<User> rankedUsers() {
        List<User> ranked = new ArrayList<>();
        for (User user : users.values()) if (user.best != null) ranked.add(user);
        ranked.sort((a, b) -> a.best.score != b.best.score ? Long.compare(b.best.score, a.best.score) : Integer.compare(a.best.id, b.best.id));
        return ranked;
    }

    /** Rank of a score among the other players' best games: 1 + how many are higher. */
    static int rankOf(long score, String ownerId) {
        int rank = 1;
        for (User user : users.values()) {
            if (user.best != null && !user.id.equals(ownerId) && user.best.score > score) rank++;
        }
        return rank;
    }

    static Map<String, Object> recordJson(GameRecord game, User owner) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", owner == null ? "" : owner.name);
        data.put("var", game == null ? "" : game.variant);
        data.put("jewellist", game == null ? "" : game.jewelList);
        if (game != null && game.jewelList2 != null) data.put("jewellist2", game.jewelList2);
        data.put("usehero", game == null ? -1 : game.hero);
        data.put("difficulty", game == null ? -1 : game.difficulty);
        data.put("score", game == null ? 0 : game.score);
        data.put("chapter", game == null ? 0 : game.chapter);
        int rank = 0, rankPercent = 0;
        if (game != null) {
            rank = rankOf(game.score, game.userId);
            int total = Math.max(rankedUsers().size(), rank);
            rankPercent = Math.max(1, rank * 100 / total);
        }
        data.put("rank", rank);
        data.put("rankper", rankPercent);
        data.put("gameid", game == null ? 0 : game.id);
        data.put("userid", owner == null ? "" : owner.id);
        data.put("time", game == null ? "" : game.time);
        return data;
    }

    static Map<String, Object> ranking(User user) {
        Map<String, Object> list = new LinkedHashMap<>();
        List<User> ranked = rankedUsers();
        for (int i = 0; i < ranked.size() && i < 50; i++) {
            list.put("" + (i + 1), recordJson(ranked.get(i).best, ranked.get(i)));
        }
        return object("result", "success", "mydata", recordJson(user.best, user), "rankslist", list);
    }

    static Map<String, Object> gameData(Map<String, String> p) {
        int gameId = toInt(p.get("gameid"), 0);
        GameRecord game = games.get(gameId);
        Map<String, Object> data = recordJson(game, game == null ? null : users.get(game.userId));
        data.put("gameid", gameId);
        return object("result", "success", "gamedata", data);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> submitScore(User user, Map<String, String> p) {
        Long score = toLong(p.get("score"));
        if (score == null || score < 0) return result("成绩数据无效");
        GameRecord game = new GameRecord();
        game.id = nextGameId++;
        game.userId = user.id;
        game.score = score;
        game.chapter = Math.max(0, toInt(p.get("chapter"), 0));
        game.hero = toInt(p.get("hero"), -1);
        int difficulty = toInt(p.get("difficulty"), -1);
        game.difficulty = difficulty >= -1 && difficulty <= 3 ? difficulty : -1;
        game.variant = p.getOrDefault("var", "");
        game.jewelList = p.getOrDefault("jewellist", "");
        game.time = LocalDateTime.now().format(TIME_FORMAT);
        // The map of a game is kept only when every jewel in it is one the game data knows.
        try {
            Object map = parseJson(p.getOrDefault("jewellist2", ""));
            boolean known = map instanceof List;
            if (known) for (Object item : (List<Object>) map) {
                known &= item instanceof Map && jewelIds.contains(toInt(((Map<String, Object>) item).get("id"), -1));
            }
            if (known) game.jewelList2 = (List<Object>) map;
        } catch (RuntimeException ignored) {
        }
        games.put(game.id, game);
        List<User> ranked = rankedUsers();
        long topScore = ranked.isEmpty() ? -1 : ranked.get(0).best.score;
        boolean best = user.best == null || score > user.best.score;
        if (best) user.best = game;
        if (best && score > topScore) {
            noticeId++;
            noticeText = "恭喜 " + user.name + " 以 " + score + " 分登上排行榜第一！";
        }
        // Diamonds are earned by each game: two per chapter reached.
        int gain = game.chapter * 2;
        user.money += gain;
        Map<String, Object> record = recordJson(game, user);
        return object("result", "success", "gameid", game.id, "rank", record.get("rank"), "rankper", record.get("rankper"),
                "best", best, "gain", gain, "money", user.money);
    }

    // ---------------------------------------------------------------- chat, notices and mails

    static Map<String, Object> chatJson(ChatMessage message, User viewer) {
        User sender = users.get(message.fromerId);
        return object("id", message.id, "fromerid", message.fromerId, "fromername", sender == null ? "" : sender.name,
                "time", message.time, "context", message.context, "notice", false,
                "candetele", viewer.id.equals(message.fromerId), "icon", sender == null ? 0 : sender.icon);
    }

    static Map<String, Object> publicChat(User user, Map<String, String> p) {
        int lastId = toInt(p.get("lastchatid"), -1);
        List<Object> list = new ArrayList<>();
        if (lastId < 0) {
            // The recent messages, newest first: the client reverses this first batch.
            for (int i = chats.size() - 1; i >= 0 && list.size() < 30; i--) list.add(chatJson(chats.get(i), user));
        } else {
            for (ChatMessage message : chats) if (message.id > lastId) list.add(chatJson(message, user));
        }
        // The balance is reported before the mails of this reply are credited: the client adds a
        // mail's diamonds itself when it shows the mail.
        int balance = user.money;
        List<Object> pushList = new ArrayList<>(user.pushes);
        for (Map<String, Object> push : user.pushes) {
            Object reward = push.get("json");
            if (reward instanceof Map && ((Map<?, ?>) reward).get("money") != null) {
                user.money += toInt(((Map<?, ?>) reward).get("money"), 0);
            }
        }
        user.pushes.clear();
        return object("result", "success", "notice", object("id", noticeId, "context", noticeText),
                "chatlist", list, "pushlist", pushList, "money", balance);
    }

    static Map<String, Object> sendChat(User user, Map<String, String> p) {
        String content = p.getOrDefault("content", "");
        if (content.trim().isEmpty()) return result("消息不能为空");
        ChatMessage message = new ChatMessage();
        message.id = nextChatId++;
        message.fromerId = user.id;
        message.context = content;
        message.time = LocalDateTime.now().format(TIME_FORMAT);
        chats.add(message);
        return object("result", "success", "id", message.id);
    }

    static Map<String, Object> deleteChat(User user, Map<String, String> p) {
        int id = toInt(p.get("id"), -1);
        for (Iterator<ChatMessage> it = chats.iterator(); it.hasNext(); ) {
            ChatMessage message = it.next();
            if (message.id != id) continue;
            if (!message.fromerId.equals(user.id)) return result("只能删除自己的消息");
            it.remove();
            return result("success");
        }
        return result("该消息不存在");
    }

    static void pushMessage(User user, String title, String content) {
        user.pushes.add(object("title", title, "content", content, "json", object("style", "message", "cause", title)));
    }

    // ---------------------------------------------------------------- strategies

    static Map<String, Object> strategy(User user, Map<String, String> p) {
        String style = p.getOrDefault("style", "");
        List<StrategyItem> list = strategies.computeIfAbsent(style, k -> new ArrayList<>());
        String action = p.getOrDefault("action", "");
        if (action.equals("show")) {
            List<StrategyItem> sorted = new ArrayList<>(list);
            sorted.sort((a, b) -> a.praisers.size() != b.praisers.size() ? b.praisers.size() - a.praisers.size() : b.id - a.id);
            List<Object> out = new ArrayList<>();
            for (StrategyItem item : sorted) {
                User creator = users.get(item.creatorId);
                out.add(object("strategyid", item.id, "praisenum", item.praisers.size(), "creatorid", item.creatorId,
                        "creatorname", creator == null ? "" : creator.name, "text", item.text,
                        "praiseid", String.join(",", item.praisers)));
            }
            return object("result", "success", "list", out);
        }
        if (action.equals("insert")) {
            String text = p.getOrDefault("text", "");
            if (text.trim().isEmpty()) return result("攻略内容不能为空");
            if (text.length() > 200) return result("攻略内容不能超过200字");
            StrategyItem item = new StrategyItem();
            item.id = nextStrategyId++;
            item.creatorId = user.id;
            item.text = text;
            list.add(item);
            return result("success");
        }
        StrategyItem item = null;
        int id = toInt(p.get("strategyid"), -1);
        for (StrategyItem candidate : list) if (candidate.id == id) item = candidate;
        if (!action.equals("praise") && !action.equals("dispraise") && !action.equals("delete")) return result("未知的操作");
        if (item == null) return result("该攻略不存在");
        if (action.equals("praise")) item.praisers.add(user.id);
        if (action.equals("dispraise")) item.praisers.remove(user.id);
        if (action.equals("delete")) {
            if (!item.creatorId.equals(user.id)) return result("只能删除自己发布的攻略");
            list.remove(item);
        }
        return result("success");
    }

    // ---------------------------------------------------------------- sign-in and lucky spins

    /** The running streak: it counts today once signed, and ends when a day was missed. */
    static int signDays(User user, LocalDate today) {
        if (user.lastSign == null) return 0;
        if (user.lastSign.equals(today) || user.lastSign.equals(today.minusDays(1))) return user.signStreak;
        return 0;
    }

    static Map<String, Object> sign(User user, Map<String, String> p) {
        LocalDate today = LocalDate.now();
        String action = p.getOrDefault("action", "");
        if (action.equals("getsigndata")) {
            return object("result", "success", "havesigndays", signDays(user, today), "todaysign", today.equals(user.lastSign));
        }
        if (!action.equals("sign")) return result("未知的操作");
        if (today.equals(user.lastSign)) return result("今天已经签到过了");
        int days = signDays(user, today);
        int reward = days < SIGN_REWARDS.length ? SIGN_REWARDS[days] : 200 + (days - 7) * 2;
        user.signStreak = days + 1;
        user.lastSign = today;
        user.money += reward;
        user.spins += 1;
        return object("result", "success", "money", reward, "lucky", 1, "resttime", 1);
    }

    // ---------------------------------------------------------------- referral

    static Map<String, Object> extension(User user, Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        String outcome = "success";
        int lucky = -1;
        if (action.equals("fromer")) {
            String fromerId = p.getOrDefault("fromerid", "").trim();
            User fromer = users.get(fromerId);
            if (user.fromer != null) outcome = "已经填写过推广人";
            else if (fromerId.isEmpty()) outcome = "请输入推广号";
            else if (fromerId.equals(user.id)) outcome = "不能填写自己的推广号";
            else if (fromer == null) outcome = "推广号不存在";
            else {
                user.fromer = fromerId;
                fromer.referred.add(user.id);
                pushMessage(fromer, "推广", "玩家 " + user.name + " 填写了你的推广号。");
            }
        } else if (action.equals("getrewards")) {
            int rewardId = toInt(p.get("rewardid"), 0);
            User fromer = user.fromer == null ? null : users.get(user.fromer);
            if (rewardId == 1 && canGetReward1(user)) {
                user.claimedReward1 = true;
                user.money += REWARD_1_GAINER_DIAMOND;
                user.spins += REWARD_1_GAINER_LUCKY;
                lucky = REWARD_1_GAINER_LUCKY;
                if (fromer != null) {
                    fromer.money += REWARD_1_FROMER_DIAMOND;
                    pushMessage(fromer, "推广奖励", "玩家 " + user.name + " 领取了推广奖励，你获得 " + REWARD_1_FROMER_DIAMOND + " 钻石。");
                }
            } else if (rewardId == 2 && canGetReward2(user)) {
                user.claimedReward2 = true;
                user.money += REWARD_2_GAINER_DIAMOND;
                user.spins += REWARD_2_GAINER_LUCKY;
                lucky = REWARD_2_GAINER_LUCKY;
                if (fromer != null) {
                    fromer.money += REWARD_2_FROMER_DIAMOND;
                    pushMessage(fromer, "推广奖励", "玩家 " + user.name + " 领取了推广奖励，你获得 " + REWARD_2_FROMER_DIAMOND + " 钻石。");
                }
            } else {
                outcome = "暂时无法领取该奖励";
            }
        } else if (!action.equals("init")) {
            outcome = "未知的操作";
        }
        Map<String, Object> data = new LinkedHashMap<>();
        if (user.fromer != null) data.put("fromer", user.fromer);
        data.put("reward_1_gainer_diamond", REWARD_1_GAINER_DIAMOND);
        data.put("reward_1_fromer_diamond", REWARD_1_FROMER_DIAMOND);
        data.put("reward_1_gainer_lucky", REWARD_1_GAINER_LUCKY);
        data.put("reward_2_gainer_diamond", REWARD_2_GAINER_DIAMOND);
        data.put("reward_2_fromer_diamond", REWARD_2_FROMER_DIAMOND);
        data.put("reward_2_gainer_lucky", REWARD_2_GAINER_LUCKY);
        data.put("haveJewelNum", user.referred.size());
        data.put("ifcangetreward_1", canGetReward1(user));
        data.put("ifcangetreward_2", canGetReward2(user));
        if (lucky > 0) data.put("lucky", lucky);
        return object("result", outcome, "extension", data);
    }

    /** Reward 1: for having named a referrer. */
    static boolean canGetReward1(User user) {
        return user.fromer != null && !user.claimedReward1;
    }

    /** Reward 2: for having been named by enough players. */
    static boolean canGetReward2(User user) {
        return user.referred.size() >= REWARD_2_REFERRALS && !user.claimedReward2;
    }

    // ---------------------------------------------------------------- diamonds spent in game

    static Map<String, Object> shopping(User user, Map<String, String> p) {
        String content = p.getOrDefault("content", "");
        String cause = p.getOrDefault("cause", "");
        Integer num = toInteger(p.get("num"));
        if (num == null || num < 0) return result("数额无效");
        Integer jewelId = null;
        if (content.startsWith("解锁宝石 ")) {
            jewelId = toInteger(content.substring("解锁宝石 ".length()).trim());
            if (jewelId == null || !jewelIds.contains(jewelId)) return result("没有这种宝石");
        }
        if (jewelId != null && cause.equals("随机获得") && num == 0) {
            // A jewel won on the lucky wheel uses one of the spins given by sign-in or referral.
            if (!luckyIds.contains(jewelId)) return result("该宝石不在抽奖范围内");
            if (user.spins <= 0) return result("没有剩余的抽奖次数");
            user.spins--;
        } else {
            if (user.money < num) return result("钻石不足");
            user.money -= num;
        }
        if (jewelId != null) user.jewels.add(jewelId);
        purchases.add(object("userid", user.id, "content", content, "cause", cause, "num", num,
                "time", LocalDateTime.now().format(TIME_FORMAT)));
        return object("result", "success", "money", user.money, "have_jewels", joinIds(user.jewels));
    }

    // ---------------------------------------------------------------- other options

    @SuppressWarnings("unchecked")
    static Map<String, Object> otherOptions(User user, Map<String, String> p) {
        String style = p.getOrDefault("style", "");
        Map<String, Object> data;
        try {
            data = (Map<String, Object>) parseJson(p.getOrDefault("data", "{}"));
        } catch (RuntimeException e) {
            return result("提交的数据格式错误");
        }
        switch (style) {
            case "更换手机": {
                User target = userByName(field(data, "newname"));
                if (user.money < PHONE_CHANGE_COST) return result("钻石不足（需要" + PHONE_CHANGE_COST + "钻石）");
                if (target == null) return result("未找到该账号");
                if (target == user) return result("不能转移到自己的账号");
                user.money -= PHONE_CHANGE_COST;
                PendingRequest request = newRequest(style, user, target);
                target.pushes.add(object("title", "更换手机确认", "content", "玩家 " + user.name + "（推广号 " + user.id + "）申请把其手机上的数据转移到你的账号 "
                                + target.name + "。同意后你的账号数据将被完全替换，且无法找回。",
                        "json", object("mailstyle", "back", "style", style, "id", request.id, "cause", "更换手机")));
                return result("success");
            }
            case "钻石赠送": {
                User target = userByName(field(data, "username"));
                Integer num = toInteger(field(data, "num"));
                if (num == null || num <= 0) return result("数额无效");
                if (target == null) return result("对方账号不存在");
                if (target == user) return result("不能赠送给自己");
                if (user.money < num + GIFT_FEE) return result("钻石不足（需要" + (num + GIFT_FEE) + "钻石，含" + GIFT_FEE + "手续费）");
                user.money -= num + GIFT_FEE;
                target.money += num;
                String text = field(data, "text");
                pushMessage(target, "钻石赠送", user.name + " 赠送了你 " + num + " 钻石" + (text.isEmpty() ? "" : "：" + text));
                return result("success");
            }
            case "激活码": {
                String code = field(data, "code");
                Map<String, Object> found = null;
                for (Object item : codes) if (code.equals(((Map<String, Object>) item).get("code"))) found = (Map<String, Object>) item;
                if (found == null) return result("激活码无效");
                if (user.usedCodes.contains(code)) return result("你已经使用过该激活码");
                int uses = codeUses.getOrDefault(code, 0);
                if (uses >= toInt(found.get("quota"), 0)) return result("该激活码已兑换完");
                codeUses.put(code, uses + 1);
                user.usedCodes.add(code);
                int money = toInt(found.get("money"), 0);
                user.money += money;
                pushMessage(user, "激活码", "激活码兑换成功，获得 " + money + " 钻石。");
                return result("success");
            }
            case "钻石申请": {
                Integer num = toInteger(field(data, "num"));
                String cause = field(data, "cause");
                if (num == null || num <= 0) return result("数额无效");
                if (cause.isEmpty()) return result("请写明申请理由");
                PendingRequest request = newRequest(style, user, null);
                request.num = num;
                request.cause = cause;
                pushMessage(user, "钻石申请", "你的补偿申请（" + num + " 钻石）已提交，等待审核。");
                return result("success");
            }
            case "查询":
                return result(query(user, field(data, "_style"), field(data, "_data")));
            default:
                return result("未知的操作：" + style);
        }
    }

    static String field(Map<String, Object> data, String key) {
        Object value = data.get(key);
        return value == null || "NULL".equals(value) ? "" : value.toString().trim();
    }

    static PendingRequest newRequest(String style, User from, User to) {
        PendingRequest request = new PendingRequest();
        request.id = nextRequestId++;
        request.style = style;
        request.fromId = from.id;
        request.toId = to == null ? null : to.id;
        requests.put(request.id, request);
        return request;
    }

    /** Query commands: the answer is shown to the player as the result text. */
    static String query(User user, String command, String argument) {
        switch (command) {
            case "钻石":
                return "你当前有 " + user.money + " 钻石";
            case "抽奖":
                return "剩余抽奖次数：" + user.spins;
            case "排名": {
                if (user.best == null) return "你还没有成绩";
                Map<String, Object> record = recordJson(user.best, user);
                return "最好成绩：" + user.best.score + "（第 " + (user.best.chapter + 1) + " 关，排名 " + record.get("rank") + "）";
            }
            case "玩家": {
                User other = userByName(argument);
                if (other == null) return "未找到玩家 " + argument;
                return "玩家 " + other.name + "：最好成绩 " + (other.best == null ? "无" : other.best.score + "（排名 " + recordJson(other.best, other).get("rank") + "）");
            }
            default:
                return "未知指令：" + command + "\n可用指令：钻石、抽奖、排名、玩家（参数为玩家名）";
        }
    }

    /** A "back" mail answered: re=true accepts the request it was sent for, re=false refuses it. */
    static Map<String, Object> confirmRequest(User user, Map<String, String> p) {
        PendingRequest request = requests.get(toInt(p.get("id"), -1));
        if (request == null || !user.id.equals(request.toId) || !request.state.equals("pending")) return result("该申请不存在或已处理");
        User from = users.get(request.fromId);
        if ("true".equals(p.get("re"))) {
            request.state = "accepted";
            moveAccount(from, user);
            pushMessage(from, "更换手机", "你的数据已转移到新手机上的账号，本机账号已清空。");
        } else {
            request.state = "refused";
            from.money += PHONE_CHANGE_COST;
            pushMessage(from, "更换手机", "对方拒绝了你的更换手机申请，已退还 " + PHONE_CHANGE_COST + " 钻石。");
        }
        return result("success");
    }

    /** The target account takes over all of the source account's data; the source starts anew. */
    static void moveAccount(User source, User target) {
        games.values().removeIf(game -> game.userId.equals(target.id));
        for (GameRecord game : games.values()) if (game.userId.equals(source.id)) game.userId = target.id;
        String name = source.name;
        source.name = "";
        target.name = name;
        target.icon = source.icon;
        target.money = source.money;
        target.jewels = source.jewels;
        target.heroes = source.heroes;
        target.spins = source.spins;
        target.best = source.best;
        target.lastSign = source.lastSign;
        target.signStreak = source.signStreak;
        target.claimedReward1 = source.claimedReward1;
        target.claimedReward2 = source.claimedReward2;
        source.name = freeDefaultName();
        source.icon = 0;
        source.money = 0;
        source.jewels = new LinkedHashSet<>();
        source.heroes = "";
        source.spins = 0;
        source.best = null;
        source.lastSign = null;
        source.signStreak = 0;
    }

    // ---------------------------------------------------------------- update check and crash reports

    static Map<String, Object> update(Map<String, String> p) {
        Integer clientVersion = toInteger(p.get("vercode"));
        int latest = toInt(version.get("vercode"), 0);
        String url = "" + version.getOrDefault("url", "");
        Map<String, Object> reply = object("result", "success", "vercode", latest, "ver", version.getOrDefault("ver", ""),
                "content", version.getOrDefault("content", ""));
        if (clientVersion != null && clientVersion < latest && !url.isEmpty()) {
            reply.put("url", url);
            reply.put("must", Boolean.TRUE.equals(version.get("must")));
            reply.put("stopnowgame", Boolean.TRUE.equals(version.get("stopnowgame")));
        }
        return reply;
    }

    static Map<String, Object> crashReport(User user, Map<String, String> p) {
        crashReports.add(object("userid", user == null ? "" : user.id, "vercode", p.getOrDefault("vercode", ""),
                "md5", p.getOrDefault("md5", ""), "content", p.getOrDefault("content", ""),
                "time", LocalDateTime.now().format(TIME_FORMAT)));
        String content = p.getOrDefault("content", "");
        System.out.println("crash report #" + crashReports.size() + ": " + content.split("\n", 2)[0]);
        return result("success");
    }

    // ---------------------------------------------------------------- small helpers

    static Map<String, Object> result(String result) {
        return object("result", result);
    }

    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String joinIds(Collection<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(sb.length() == 0 ? "" : ",").append(id);
        return sb.toString();
    }

    static int toInt(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        Integer parsed = value == null ? null : toInteger(value.toString());
        return parsed == null ? fallback : parsed;
    }

    static Integer toInteger(String text) {
        try {
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Long toLong(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- a tiny JSON writer and reader

    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '/': sb.append("\\/"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, entry.getKey().toString());
                sb.append(':');
                writeJson(sb, entry.getValue());
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, item);
            }
            sb.append(']');
        } else {
            sb.append(value);
        }
    }

    static Object parseJson(String text) {
        JsonReader reader = new JsonReader(text);
        Object value = reader.readValue();
        reader.skipSpace();
        if (reader.pos != text.length()) throw new IllegalArgumentException("trailing text at " + reader.pos);
        return value;
    }

    static class JsonReader {
        final String text;
        int pos = 0;

        JsonReader(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        char next() {
            if (pos >= text.length()) throw new IllegalArgumentException("unexpected end");
            return text.charAt(pos++);
        }

        void expect(char c) {
            skipSpace();
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + (pos - 1));
        }

        Object readValue() {
            skipSpace();
            if (pos >= text.length()) throw new IllegalArgumentException("unexpected end");
            char c = text.charAt(pos);
            if (c == '{') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<>();
                skipSpace();
                if (text.charAt(pos) == '}') {
                    pos++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = readString();
                    expect(':');
                    map.put(key, readValue());
                    skipSpace();
                } while (next() == ',');
                if (text.charAt(pos - 1) != '}') throw new IllegalArgumentException("expected } at " + (pos - 1));
                return map;
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                skipSpace();
                if (text.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                do {
                    list.add(readValue());
                    skipSpace();
                } while (next() == ',');
                if (text.charAt(pos - 1) != ']') throw new IllegalArgumentException("expected ] at " + (pos - 1));
                return list;
            }
            if (c == '"') return readString();
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) != -1) pos++;
            String number = text.substring(start, pos);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected " + c + " at " + start);
            if (number.matches("-?\\d+")) return Long.valueOf(number);
            return Double.valueOf(number);
        }

        String readString() {
            if (next() != '"') throw new IllegalArgumentException("expected string at " + (pos - 1));
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }
    }
}
