/*
 * Keeps the game's route position in static state and decides which chapter comes next and which
 * enemies it spawns. loadChapterInfo fills chapterInfo, which every find method reads, so it must
 * run before any lookup. pickNextRoute checks each line's rule strings against game state. It
 * either picks a matching line by weighted chance or moves to the next chapter of the base line,
 * and moveToNextRoute applies that choice or ends the game. buildEnemyList expands the current
 * chapter's enemy creators into an ordered spawn list, then adjusts it by the player's MoreEnemy,
 * ReduceEnemy and FutureEnemy choices.
 */
package com.by122006.jeweltd.data;

import com.by122006.jeweltd.MyApplication;
import com.by122006.jeweltd.data.choices.FutureEnemy;
import com.by122006.jeweltd.data.choices.MoreEnemy;
import com.by122006.jeweltd.data.choices.ReduceEnemy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import unnamed.Charactor;
import unnamed.ChoiceManager;
import unnamed.DateUtil;
import unnamed.GameState;
import unnamed.Inventory;
import unnamed.JsonMap;
import unnamed.LogUtil;
import unnamed.PlayerBuffs;
import unnamed.UserManager;

import static java.util.stream.Collectors.toList;
import static java.util.stream.IntStream.range;

public class Chapters {
    /**
     * Loaded once from JSON; findChapter, findEnemy, findLine and pickNextRoute all dereference
     * it, so they fail until loadChapterInfo has run.
     */
    public static ChaptersData.ChapterInfo chapterInfo;

    /**
     * Throws rather than returning, so when getCurrentChapter passes it to orElseThrow, this
     * RuntimeException is what propagates.
     */
    public static Throwable newNoLineDataError() {
        throw new RuntimeException("没有路线数据");
    }

    public static void loadChapterInfo(JsonMap jsonObject) {
        chapterInfo = jsonObject.toObject(ChaptersData.ChapterInfo.class);
    }

    /**
     * Current position; set by jumpToLine, moveToNextRoute, shiftChapter and switchRoute, and
     * filled in lazily by getCurrentChapter when still null.
     */
    public static ChaptersData.Chapter currentChapter;
    public static ChaptersData.ChapterLine currentLine;
    /**
     * Visited line/chapter pairs, newest last; pickNextRoute walks it backwards for back-tracking
     * and reads it for the lastchapterid and indexinline rules, and its size seeds the FutureEnemy
     * roll.
     */
    public static List<LineChapterRecord> chapterRecords = new ArrayList<>();

    /**
     * Sets the position without saving or restarting, unlike switchRoute; an unknown lineId leaves
     * currentLine null.
     */
    public static void jumpToLine(int lineId, int chapterId) {
        LogUtil.log("跳转到lineId=" + lineId + " chapterId=" + chapterId);
        currentChapter = findChapter(chapterId);
        currentLine = findLine(lineId);
    }

    /**
     * "=" and "==" both mean equality; any other operator, including "has" which the rule regex
     * accepts, yields null, and pickNextRoute then fails that rule.
     */
    public static <T extends Comparable<T>> BiPredicate<T, T> getComparePredicate(String op) {
        switch (op) {
            case ">":
                return (lhs, rhs) -> lhs.compareTo(rhs) > 0;
            case "<":
                return (lhs, rhs) -> lhs.compareTo(rhs) < 0;
            case ">=":
                return (lhs, rhs) -> lhs.compareTo(rhs) >= 0;
            case "<=":
                return (lhs, rhs) -> lhs.compareTo(rhs) <= 0;
            case "=":
            case "==":
                return (lhs, rhs) -> lhs.compareTo(rhs) == 0;
        }
        return null;
    }

    public static ChaptersData.Chapter findChapter(int id) {
        // The fallback chapter is looked up first and must exist, so this throws whenever no
        // chapter has chapterIndex -999, even if the requested id is present.
        ChaptersData.Chapter defaultChapter = chapterInfo.getChapters().stream().filter(i -> i.getChapterIndex() == -999).findFirst().orElseThrow(() -> new RuntimeException("关卡错误"));
        return chapterInfo.getChapters().stream().filter(i -> i.getId() == id).findFirst().orElse(defaultChapter);
    }

    public static List<JsonMap> buildEnemyList() {
        List<JsonMap> list;

        // Reads currentChapter directly, so the position must already be set before calling;
        // getCurrentChapter's lazy default is not applied here.
        if (currentChapter.hasType(ChaptersData.ChapterType.RandomCountEnemy)) {//总数不变，种类总数变化
            // Creators with the same enemy id are merged, so the ids A:3, B:2, A:1 give A=4, B=2
            // and a total of 6.
            Map<Integer, Integer> enemyCountMap = currentChapter.getEnemyCreators().stream().collect(Collectors.groupingBy(ChaptersData.EnemyCreator::getId, Collectors.summingInt(ChaptersData.EnemyCreator::getNum)));
            int totalCount = enemyCountMap.values().stream().mapToInt(i -> i).sum();
            List<Integer> randomTmp = new ArrayList<>();
            Random random = new Random();
            // Draws one cut point fewer than there are enemy types, each in 0..total; with a
            // single type no cut is drawn and that type gets the whole total.
            for (int i = 0; i < enemyCountMap.size() - 1; i++) {
                randomTmp.add(random.nextInt(totalCount + 1));
            }
            Collections.sort(randomTmp);
            //把最后的数量修正成怪物总数
            randomTmp.add(totalCount);
            // Turns the sorted cut points into segment lengths: with a total of 10 and cuts [3,7],
            // the list [3,7,10] becomes [3,4,3]. The sum stays equal to the total, but one type
            // can get zero enemies.
            for (int i = 0; i < randomTmp.size(); i++) {
                int minus = randomTmp.get(i);
                for (int j = i + 1; j < randomTmp.size(); j++) {
                    randomTmp.set(j, randomTmp.get(j) - minus);
                }
            }
            //把权重和不可调整的enemyCountMap合并，创建新的数
            ArrayList<Integer> keys = new ArrayList<>(enemyCountMap.keySet());
            list = range(0, enemyCountMap.size()).mapToObj(index ->
                    range(0, randomTmp.get(index)).mapToObj(j -> findEnemy(keys.get(index))).collect(toList())
            ).flatMap(Collection::stream).collect(toList());
            if (getCurrentChapter().hasType(ChaptersData.ChapterType.RandomSortEnemy)) {
                Collections.shuffle(list);
            }
        } else {
            if (getCurrentChapter().hasType(ChaptersData.ChapterType.RandomSortEnemy)) {//种类不变乱序
                list = currentChapter.getEnemyCreators().stream().map(enemyInfo -> range(0, enemyInfo.num).mapToObj(j -> findEnemy(enemyInfo.id)).collect(toList())).flatMap(Collection::stream).collect(toList());
                Collections.shuffle(list);
            } else {
                list = currentChapter.getEnemyCreators().stream().map(enemyInfo -> range(0, enemyInfo.num).mapToObj(j -> findEnemy(enemyInfo.id)).collect(toList())).flatMap(Collection::stream).collect(toList());
            }
        }
        //怪多增怪
        if (list.size() > 5 && ChoiceManager.hasChoice(MoreEnemy.class)) {
            int count = ChoiceManager.getChoiceCount(MoreEnemy.class);
            for (int i = 0; i < count; i++) {
                list.add(list.get((int) (Math.random() * list.size())));
            }
        }
        //怪多减怪，怪物数量>1
        if (list.size() > 5 && ChoiceManager.hasChoice(ReduceEnemy.class)) {
            int count = ChoiceManager.getChoiceCount(ReduceEnemy.class);
            for (int i = 0; i < count && list.size() > 1; i++) {
                list.remove((int) (Math.random() * list.size()));
            }
        }
        //预判术，根据几率I,II,II计算和随机判断，将怪物丢到队首
        List<FutureEnemy> futureEnemies = ChoiceManager.getChoices(FutureEnemy.class);
        if (!futureEnemies.isEmpty()) {
            // Peeks at the route that could come next; its random-based rules are rolled again
            // here, so the peek can differ from the route later taken by moveToNextRoute.
            Object[] objects = pickNextRoute();
            if (objects != null) {
                ChaptersData.Chapter chapter = (ChaptersData.Chapter) objects[1];
                List<ChaptersData.EnemyCreator> enemyCreators = chapter.getEnemyCreators();
                if (enemyCreators.size() > 0) {
                    // Seeded from the game seed and the record count, so the chance rolls repeat
                    // for the same seed and progress; the enemy picked on the next line uses
                    // Math.random and is not seeded.
                    Random random = new Random(GameState.seed * 23L + getRecordCount() * 42324L);
                    for (FutureEnemy futureEnemy : futureEnemies) {
                        // Cloned so that the essence flag is put on the new entry and not on the
                        // enemy found in chapterInfo.
                        JsonMap jsonObject = findEnemy(enemyCreators.get((int) (Math.random() * enemyCreators.size())).getId()).clone();
                        if (!jsonObject.getBoolean("boss")) {
                            // Each FutureEnemy rolls 0..99 against the chance for its level: a
                            // chance of 30 passes on 30% of rolls. Each hit is inserted at the
                            // front, so a later hit goes ahead of an earlier one, and boss enemies
                            // are never pulled forward.
                            if (random.nextInt(100) < futureEnemy.getChances()[futureEnemy.getLevel()]) {
                                jsonObject.put("essence", true);
                                list.add(0, jsonObject);
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

    public static JsonMap findEnemy(int enemyId) {
        // Throws with the id in the message when no enemy has that "id"; it does not fall back to
        // a default.
        return chapterInfo.getEnemies().stream().filter(i -> i.getInt("id") == enemyId).findFirst().orElseThrow(() -> new RuntimeException("未知怪物" + enemyId));
    }

    public static int getRecordCount() {
        return chapterRecords.size();
    }

    public static ChaptersData.ChapterLine findLine(int lineId) {
        // Returns null for an unknown id; pickNextRoute and the indexinline rules dereference the
        // result without checking.
        return chapterInfo.getLines().stream().filter(i -> i.getLineId() == lineId).findFirst().orElse(null);
    }

    /**
     * 使用优先级加权随机算法，筛去禁止的干扰项，然后进行随机挑选
     *
     * @return {路线, 关卡}，没有下一关时返回null
     */
    public static Object[] pickNextRoute() {

        // getCurrentChapter is called first because it also sets currentLine to the default line
        // when nothing is set, before getCurrentLine is read below.
        ChaptersData.Chapter nextChapter = Chapters.getCurrentChapter();
        ChaptersData.ChapterLine nextLine = Chapters.getCurrentLine();
        List<Integer> disabledLine = new ArrayList<>();
        if ((getCurrentLine().getChapters().get(getCurrentLine().getChapters().size() - 1) == getCurrentChapter().getId()) && getCurrentLine().enableBack) {
            for (int i = chapterRecords.size() - 1; i >= 0; i--) {
                Chapters.LineChapterRecord lastRecord = chapterRecords.get(i);
                ChaptersData.ChapterLine line1 = findLine(lastRecord.getLineId());
                if (!line1.enableBack) {
                    nextChapter = findChapter(lastRecord.chapterId);
                    nextLine = line1;
                    break;
                } else {
                    disabledLine.add(lastRecord.getLineId());
                }
            }
        }
        // Effectively final copies of the base line and chapter, so the filter lambdas can read
        // them.
        ChaptersData.ChapterLine finalNextLine = nextLine;
        ChaptersData.Chapter finalNextChapter = nextChapter;
        // A candidate must not be excluded, must not be the base line, and must have at least one
        // rule that passes. Rules form an OR, the ";"-separated clauses inside a rule form an AND,
        // and a line with no rules never qualifies.
        List<ChaptersData.ChapterLine> nextLines =
                chapterInfo.lines.stream()
                        .filter(i -> !disabledLine.contains(i.getLineId()))//禁止关卡
                        .filter(i -> i != finalNextLine)//不能是当前路线
                        .filter(line -> line.getRules().stream().anyMatch(rule -> {
                            String[] split = rule.split(";");
                            boolean flag = true;
                            for (String str : split) {
                                // "score>=100" splits into key "score", op ">=" and value "100";
                                // ">=" is listed before ">" so it is matched whole, and a clause
                                // with no operator fails the rule.
                                Matcher matcher = Pattern.compile("(\\S+?)\\s*(>=|<=|==|>|<|=|has)\\s*(.*)").matcher(str);
                                if (!matcher.matches()) {
                                    return false;
                                }
                                String key = matcher.group(1);
                                String op = matcher.group(2);
                                String compareValue = matcher.group(3);
                                // Raw predicate, so both values are compared with compareTo at run
                                // time. A non-numeric value for a numeric key makes
                                // Integer.parseInt throw, and the exception leaves pickNextRoute.
                                BiPredicate opFunc = getComparePredicate(op);
                                if (opFunc == null) {
                                    return false;
                                }
                                int number;
                                switch (key.toLowerCase(Locale.ROOT)) {
                                    case "date"://当前日期
                                        if (!opFunc.test(DateUtil.today(), DateUtil.parse(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    case "hero":
                                        if (!opFunc.test(GameState.hero, Integer.parseInt(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    // Draws a fresh value 0..99 on every evaluation, so
                                    // "random<30" passes about 30% of the time.
                                    case "random":
                                        if (!opFunc.test((int) (Math.random() * 100), Integer.parseInt(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    // Compares the base line's id, which after back-tracking may
                                    // differ from the current line.
                                    case "lineid":
                                        if (!opFunc.test(finalNextLine.lineId, Integer.parseInt(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    case "lastchapterid":
                                        // Uses the second-newest record only when there are more
                                        // than two records; with two or fewer it compares -1.
                                        if (chapterRecords.size() > 2) {
                                            number = chapterRecords.get(chapterRecords.size() - 2).chapterId;
                                        } else {
                                            number = -1;
                                        }
                                        if (!opFunc.test(number, Integer.parseInt(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    case "chapter":
                                        // Compares the base chapter's chapterIndex, not its id.
                                        if (!opFunc.test(finalNextChapter.getChapterIndex(), Integer.parseInt(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    case "indexinline":
                                        // Finds the newest record's chapter in that record's own
                                        // line and compares its zero-based position. For the line
                                        // [10,11,12] with chapter 11 the position is 1, so
                                        // "indexinline>=1" passes. With two or fewer records, or a
                                        // chapter not on the line, the clause fails.
                                        if (chapterRecords.size() > 2) {
                                            LineChapterRecord lastRecord = chapterRecords.get(chapterRecords.size() - 1);
                                            ChaptersData.ChapterLine line1 = findLine(lastRecord.getLineId());
                                            boolean found = false;
                                            for (int i = 0; i < line1.getChapters().size(); i++) {
                                                if (line1.getChapters().get(i) == lastRecord.getChapterId()) {
                                                    if (opFunc.test(i, Integer.parseInt(compareValue))) {
                                                        found = true;
                                                        break;
                                                    }
                                                    return false;
                                                }
                                            }
                                            //上一关卡不在其路线中
                                            if (!found) {
                                                return false;
                                            }
                                        } else {
                                            return false;
                                        }
                                        break;
                                    case "lastindexinline":
                                        if (chapterRecords.size() > 2) {
                                            LineChapterRecord lastRecord = chapterRecords.get(chapterRecords.size() - 1);
                                            ChaptersData.ChapterLine line1 = findLine(lastRecord.getLineId());
                                            boolean found = false;
                                            for (int i = 0; i < line1.getChapters().size(); i++) {
                                                if (line1.getChapters().get(i) == lastRecord.getChapterId()) {
                                                    // Counts the position from the end instead: for the
                                                    // line [10,11,12] with chapter 11 it is 3-1-1 = 1,
                                                    // and the last chapter gives 0.
                                                    if (opFunc.test(line1.getChapters().size() - i - 1, Integer.parseInt(compareValue))) {
                                                        found = true;
                                                        break;
                                                    }
                                                    return false;
                                                }
                                            }
                                            //上一关卡不在其路线中
                                            if (!found) {
                                                return false;
                                            }
                                        } else {
                                            return false;
                                        }
                                        break;
                                    case "score":
                                        // The keys from here to addhpper compare one integer state
                                        // value with the parsed number.
                                        if (!opFunc.test(GameState.score, Integer.parseInt(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    case "golden":
                                        if (!opFunc.test(GameState.golden, Integer.parseInt(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    case "hp":
                                        if (!opFunc.test(GameState.hp, Integer.parseInt(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    case "difficult":
                                        if (!opFunc.test(GameState.difficulty, Integer.parseInt(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    case "vip":
                                        if (!opFunc.test(UserManager.currentUser.vipLevel, Integer.parseInt(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    case "addhpper":
                                        if (!opFunc.test(PlayerBuffs.addHpPer, Integer.parseInt(compareValue))) {
                                            return false;
                                        }
                                        break;
                                    case "hasitem": {
                                        // The value must be written as style-id: "2-0" matches an
                                        // item whose itemstyle is 2 and itemid is 0. The operator
                                        // is not used here, but it must still be one
                                        // getComparePredicate accepts, so "hasitem=2-0" works and
                                        // "hasitem has 2-0" fails.
                                        if (Inventory.items.stream().noneMatch(i -> Objects.equals(compareValue, i.getItemstyle() + "-" + i.getItemid()))) {
                                            return false;
                                        }
                                        break;
                                    }
                                    case "username":
                                        // An exact string match whatever the operator; as with
                                        // hasitem, the operator must still be a comparison one.
                                        if (!Objects.equals(UserManager.currentUser.userName, compareValue)) {
                                            return false;
                                        }
                                        break;
                                    case "nochoice":
                                        if (!ChoiceManager.findChoicesByName(compareValue, -1).isEmpty()) {
                                            return false;
                                        }
                                        break;
                                    case "haschoice":
                                        if (ChoiceManager.findChoicesByName(compareValue, -1).isEmpty()) {
                                            return false;
                                        }
                                        break;
                                    // Unknown keys fail the whole rule, not just the clause.
                                    default:
                                        return false;
                                }
                            }
                            return flag;
                        }))
                        .collect(toList());

        // With no matching line, stays on the base line. It returns null when the base chapter is
        // that line's last chapter or is not on it; otherwise it returns the following chapter, so
        // on [10,11,12] chapter 11 is followed by 12.
        if (nextLines.size() == 0) {//啥都没匹配上
            if (nextLine.getChapters().get(nextLine.getChapters().size() - 1) == nextChapter.id) {//已经是最后一个关卡了，返回null,表示自身就是结束了
                return null;
            } else {
                int nextIndex = nextLine.getChapters().indexOf(nextChapter.id);
                if (nextIndex == -1) {//找不到关卡
                    return null;
                } else {//按照顺序切换到下一个
                    return new Object[]{nextLine, findChapter(nextLine.getChapters().get(nextIndex + 1))};
                }
            }
        } else {
            //权重精确算法
            int totalNumber = nextLines.stream().mapToInt(ChaptersData.ChapterLine::getPriorityPer).sum();
            double result = Math.random() * totalNumber;
            int sum = 0;
            for (ChaptersData.ChapterLine choiceLine : nextLines) {
                sum += choiceLine.getPriorityPer();
                if (result < sum) {
                    return new Object[]{choiceLine, findChapter(choiceLine.getChapters().get(0))};
                }
            }
        }
        return null;

    }

    /**
     * Lets the Throwable-typed orElseThrow supplier compile without a throws clause. When nothing
     * is set, it uses line -1 and that line's first chapter and sets both fields.
     */
    @SneakyThrows
    public static ChaptersData.Chapter getCurrentChapter() {
        if (currentChapter == null) {//临时使用默认的
            LogUtil.log("使用默认路线信息");
            ChaptersData.ChapterLine defaultLine = chapterInfo.getLines().stream().filter(i -> i.getLineId() == -1).findFirst().orElseThrow(Chapters::newNoLineDataError);
            ChaptersData.Chapter tmp = findChapter(defaultLine.getChapters().get(0));
            if (currentChapter == null) {
                currentChapter = tmp;
                currentLine = defaultLine;
            }
        }
        return currentChapter;
    }

    /**
     * Not lazily filled; it stays null until getCurrentChapter or another setter has run.
     */
    public static ChaptersData.ChapterLine getCurrentLine() {
        return currentLine;
    }

    /**
     * A null pick means the route has ended. Otherwise index 1 holds the chapter and index 0 the
     * line; nothing is added to chapterRecords here.
     */
    public static void moveToNextRoute() {
        Object[] choice = pickNextRoute();
        if (choice == null) {//就是结束了

            GameState.finishGame();
        } else {
            currentChapter = (ChaptersData.Chapter) choice[1];
            currentLine = (ChaptersData.ChapterLine) choice[0];
        }
    }

    public static void shiftChapter(int chapterShift) {
        // Moves within the current line by the offset, clamped to the first and last chapter. On
        // [10,11,12,13], from 11 a shift of -3 clamps to 10 and +5 clamps to 13. It does nothing
        // while on the first chapter, and a chapter not on the line starts from index -1.
        int indexOf = getCurrentLine().getChapters().indexOf(getCurrentChapter().getId());
        if (indexOf == 0) return;
        int newIndex = indexOf + chapterShift;
        //位移越界
        if (newIndex <= 0) newIndex = 0;
        if (newIndex >= getCurrentLine().getChapters().size()) {
            newIndex = getCurrentLine().getChapters().size() - 1;
        }
        currentChapter = findChapter(getCurrentLine().getChapters().get(newIndex));
        // Saves before restarting, so the new chapter is stored before the game reloads.
        Charactor.save(MyApplication.getContext());
        GameState.restartGame(false);
    }

    /**
     * Same as jumpToLine, but it also saves and restarts the game without checking that the ids
     * exist.
     */
    public static void switchRoute(int nextLineId, int chapterId) {
        currentChapter = findChapter(chapterId);
        currentLine = findLine(nextLineId);
        Charactor.save(MyApplication.getContext());
        GameState.restartGame(false);
    }

    /**
     * One visited line/chapter pair as kept in chapterRecords; the setters allow an entry to be
     * changed in place.
     */
    public static class LineChapterRecord {
        public int lineId;
        public int chapterId;

        public LineChapterRecord(int lineId, int chapterId) {
            this.lineId = lineId;
            this.chapterId = chapterId;
        }

        public static LineChapterRecord of(int lineId, int chapterId) {
            return new LineChapterRecord(lineId, chapterId);
        }

        public void setChapterId(int chapterId) {
            this.chapterId = chapterId;
        }

        public void setLineId(int lineId) {
            this.lineId = lineId;
        }

        public int getChapterId() {
            return chapterId;
        }

        public int getLineId() {
            return lineId;
        }
    }
}
