/*
 * Keeps two ObjectBox tables, a word table (Kal) and a table of words that follow a preceding text
 * (KalTeketi), fills them from bundled asset files in a background IntentService, and ranks their
 * rows to suggest completions for a partly typed word. init must run first: it stores the context,
 * asset manager and boxes in static fields that the query, load and file methods read, then queues
 * the first load. searchMatch(word, follow) gathers candidates that follow the preceding words,
 * adds prefix matches from the word table, orders them by use and rate, then rescores them by
 * character similarity, caching results per typed word. updateDictionary feeds typed text back by
 * raising counts or adding rows, and the static character helpers classify and normalize text
 * through sets held in Pref.
 */
package com.tordanex.kal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Background service that loads the word dictionaries and provides
 * word prediction helpers.
 */
public class PredictionEngine extends IntentService {

    /**
     * These action strings serve both as the data Uri of a service intent and as the Pref keys
     * under which the two loaders store their start time, which isLoaded reads back.
     */
    public static String LOAD_KAL_DICTIONARY = "LOAD_KAL_DICTIONARY";
    public static String LOAD_TEKETI_DICTIONARY = "LOAD_TEKETI_DICTIONARY";
    public static String CLEAR_KAL_USED_RATE = "CLEAR_KAL_USED_RATE";
    /**
     * loadDictionaryDB opens the asset at asset + name and writes it to path + name, creating the
     * path directory first if needed.
     */
    public static final String asset = "db";
    public static final String name = "/data.mdb";
    public static final String path = "/data/data/com.tordanex.kal/files/objectbox/objectbox";
    private static Box<Kal> kalBox;
    private static Box<KalTeketi> kalTeketiBox;
    /**
     * Caps each suggestion query: kalsFollowing fetches at most this many rows per ordering, and
     * matchingKals uses it for one-character input.
     */
    private static final int MAX_SUGGESTIONS = 15;
    /**
     * Set once by the private constructor through init; any method that touches the boxes or the
     * asset manager needs init to have run first.
     */
    private static Context mContext;
    private static Resources mResources;
    private static AssetManager mAssetManager;
    private static PredictionEngine _this;
    /**
     * predictedKalCache holds the raw candidates of searchMatch(String), predictedCache the final
     * ordered strings of searchMatch(String, List), and wordRateCache the score of each candidate
     * under the key word + value; clearSearchCache replaces all three.
     */
    static Map<String, List<Kal>> predictedKalCache = new HashMap<>();
    static Map<String, List<String>> predictedCache = new HashMap<>();
    static Map<String, Integer> wordRateCache = new HashMap<>();

    /**
     * The system instantiates the service through this constructor; that instance keeps no state
     * of its own and works through the static fields that init filled.
     */
    public PredictionEngine() {
        super("PredictionEngine");
    }

    /**
     * Only init calls this; the instance is kept in _this and is what sends the first
     * LOAD_KAL_DICTIONARY request.
     */
    private PredictionEngine(Context context) {
        super("PredictionEngine");
        mContext = context;
        mResources = mContext.getResources();
        mAssetManager = mContext.getAssets();
        Pref.init(context);
        BoxStore boxStore = SettingsActivity.getBoxStore(context);
        kalBox = boxStore.boxFor(Kal.class);
        kalTeketiBox = boxStore.boxFor(KalTeketi.class);

        // Sent only after both boxes are assigned, because startBackgroundService counts rows in
        // both tables to decide whether to start the service.
        startBackgroundService(context, LOAD_KAL_DICTIONARY);
    }

    /**
     * Later calls are no-ops, so the first context and its boxes stay in use.
     */
    public static void init(Context context) {
        if (_this == null) {
            _this = new PredictionEngine(context);
        }
    }

    /**
     * Starts this service to load the dictionaries or reset the used rates
     * when needed. If the service is already performing a task this action
     * will be queued.
     *
     * @see IntentService
     */
    public void startBackgroundService(Context context, String data) {
        // Both checks pass loading as true, so a table whose load began recently and is still
        // filling counts as complete and no second load is queued; these calls can also empty a
        // stale partial table as a side effect.
        boolean kalComplete = isLoadComplete(DIC.KAL, true);
        boolean teketiComplet = isLoadComplete(DIC.TEKETI, true);
        // LOAD_KAL_DICTIONARY goes through when either table still needs work,
        // LOAD_TEKETI_DICTIONARY only once Kal is complete and KalTeketi is not, and
        // CLEAR_KAL_USED_RATE always; for example with Kal full and KalTeketi empty both load
        // actions start the service, while with both full only the clear action does.
        if (((data.equals(LOAD_KAL_DICTIONARY) && (!kalComplete || (kalComplete && !teketiComplet))) ||
                (data.equals(LOAD_TEKETI_DICTIONARY) && kalComplete && !teketiComplet)) || data.equals(CLEAR_KAL_USED_RATE)) {
            Intent serviceIntent = new Intent(context, PredictionEngine.class);
            // The action travels as the intent's data string, which onHandleIntent reads back with
            // getDataString.
            serviceIntent.setData(Uri.parse(data));
            context.startService(serviceIntent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The database file check and copy run before the table work of every action.
        loadDictionaryDB();
        // Each action runs whatever the Kal table holds; the loaders skip a table that is
        // already complete.
        String data = intent.getDataString();
        if (data.equals(LOAD_KAL_DICTIONARY)) {
            loadKalDictionary();
            loadKalTeketiDictionary();
        } else if (data.equals(LOAD_TEKETI_DICTIONARY)) {
            loadKalTeketiDictionary();
        } else if (data.equals(CLEAR_KAL_USED_RATE)) {
            resetUsedRate();
        }
    }

    /**
     * Empties both tables; the start times stored in Pref are left as they are.
     */
    private static void removeAllDictionary() {
        removeDictionary(LOAD_KAL_DICTIONARY);
        removeDictionary(LOAD_TEKETI_DICTIONARY);
    }

    /**
     * With loading false this is true only when the Kal table holds at least 497 rows; a load
     * still in progress reports false.
     */
    public static boolean isDictionaryLoaded() {
        return isLoadComplete(DIC.KAL, false);
    }

    private static void removeDictionary(String name) {
        if (name == LOAD_KAL_DICTIONARY) {
            kalBox.query().build().remove();
        } else if (name == LOAD_TEKETI_DICTIONARY) {
            kalTeketiBox.query().build().remove();
        }
    }

    private enum DIC {
        KAL,
        TEKETI
    }

    /**
     * Returns false for an empty table and true once count reaches max; for a partial table it
     * returns the caller's loading flag, unless no start time is stored or the start is too old,
     * in which case the table is emptied and false returned. Example: max 497, 300 rows and a
     * start two hours ago returns whatever loading was passed.
     */
    private static boolean isLoaded(String name, long count, long max, boolean loading) {
        if (count <= 0) {
            loading = false;
        } else if (count < max) {
            long today = new Date().getTime();
            // load start time is stored when loading of the dictionary begins
            long loadStart = Pref.getLong(name, 0);
            // diff is 0 when no start time was stored; the hour conversion below truncates, so a
            // partial table is kept until seven whole hours have passed, e.g. 6 h 59 min converts
            // to 6 and the table stays.
            long diff = loadStart == 0 ? 0 : today - loadStart;
            if (loadStart == 0) {
                // If "started" is not set but the db is not completed
                removeDictionary(name);
                loading = false;
            } else if (diff > 0 && TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS) > 6) {
                // If the db is not completed and it passed 6 hours loading
                // delete the table and continue loading
                removeDictionary(name);
                loading = false;
            }
        } else {
            loading = true;
        }
        return loading;
    }

    /**
     * Picks the table, its current row count and the threshold that count must reach, 497 rows for
     * Kal and 146 for KalTeketi, then defers to isLoaded.
     */
    private static boolean isLoadComplete(DIC dic, boolean loading) {
        long count = 0;
        long max = 0;
        String name = "";
        if (dic == DIC.KAL) {
            count = kalBox.query().build().count();
            max = 497;
            name = LOAD_KAL_DICTIONARY;
        } else if (dic == DIC.TEKETI) {
            count = kalTeketiBox.query().build().count();
            max = 146;
            name = LOAD_TEKETI_DICTIONARY;
        }
        return isLoaded(name, count, max, loading);
    }

    /**
     * True when the chosen table has no rows; a null argument leaves count at 0 and so also
     * returns true.
     */
    public static boolean isEmptyEntity(DIC name) {
        long count = 0;
        if (name == DIC.KAL) {
            count = kalBox.query().build().count();
        } else if (name == DIC.TEKETI) {
            count = kalTeketiBox.query().build().count();
        }
        return count == 0;
    }

    /**
     * Queries and batch processes kals dictionary
     */
    public static void loadKalDictionary() {
        // Passing true means a load that another run started recently and that is still filling
        // the table counts as done, so this run does not add rows on top of it.
        if (!isLoadComplete(DIC.KAL, true)) {
            try {
                // The start time is stored before any row is written, so isLoaded can tell a load
                // in progress from a stale partial table.
                Pref.putLong(LOAD_KAL_DICTIONARY, new Date().getTime());
                Map<String, List> kalsDic = loadFile("Text/AmharicKalat.txt");
                for (Iterator<Map.Entry<String, List>> it = kalsDic.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, List> pair = it.next();
                    String start = pair.getKey();
                    List<String> kals = pair.getValue();
                    int i = 0;
                    int size = kals.size();
                    for (String k : kals) {
                        // Each entry has the form value~fvalue; an entry without exactly one tilde
                        // is skipped but still advances i, so later entries keep their
                        // position-based rate.
                        String[] words = k.split("~");
                        if (words.length == 2) {
                            String value = words[0];
                            String fvalue = words[1];
                            int len = value.length();
                            // Rate falls with position in the list: 4 entries get rates 4, 3, 2,
                            // 1, so earlier entries rank higher when results are ordered by rate.
                            int rate = size - i;
                            // Values of a single character are not stored.
                            if (len > 1) {
                                Kal kal = new Kal(0, start, value, fvalue, rate, 0, false, len, 0);
                                kalBox.put(kal);
                            }
                        }
                        i++;
                    }
                    // Removing each processed key drops the map's reference to its list while the
                    // loop continues.
                    it.remove();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void loadKalTeketiDictionary() {
        // The Kal check uses loading false, so this runs only once the Kal table is full, not
        // while it is still filling; the KalTeketi check uses true so a recent load in progress is
        // not doubled.
        if (isLoadComplete(DIC.KAL, false) && !isLoadComplete(DIC.TEKETI, true)) {
            try {
                Pref.putLong(LOAD_TEKETI_DICTIONARY, new Date().getTime());
                // Here each key is the preceding text and each entry a following word; fvalue is
                // derived with toStarterFidels instead of being read from the file.
                Map<String, List> kalsDic = loadFile("Text/am-wordbigrams.txt");
                for (Iterator<Map.Entry<String, List>> it = kalsDic.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, List> pair = it.next();
                    String name = pair.getKey();
                    List<String> kals = pair.getValue();
                    int i = 0;
                    int size = kals.size();
                    for (String value : kals) {
                        String fvalue = toStarterFidels(value);
                        int rate = size - i;
                        KalTeketi kalT = new KalTeketi(0, name, value, fvalue, rate, 0);
                        kalTeketiBox.put(kalT);
                        i++;
                    }
                    it.remove();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //
    // WORD MATCHING METHODS
    // CALL THESE METHODS TO PERFORM WORD PREDICTIONS
    //
    static List<Kal> kalsFollowing(String follow, String word, boolean used) {
        // Looks up KalTeketi rows whose name equals follow and, when word is not empty, whose
        // fvalue starts with the starter form of word. With used true only rows used at least once
        // are returned, most used first; otherwise all rows by falling rate; either way at most
        // MAX_SUGGESTIONS.
        List<Kal> match = new ArrayList<>();
        List<KalTeketi> tkals = new ArrayList<>();
        try {
            String fvalue = toStarterFidels(word);
            QueryBuilder<KalTeketi> builder = kalTeketiBox.query();
            if (fvalue != null && fvalue.length() > 0) {
                builder.equal(KalTeketi_.name, follow).startsWith(KalTeketi_.fvalue, fvalue);
            } else {
                builder.equal(KalTeketi_.name, follow);
            }
            if (used) {
                builder.greater(KalTeketi_.used, 0).order(KalTeketi_.used, QueryBuilder.DESCENDING);
            } else {
                builder.order(KalTeketi_.rate, QueryBuilder.DESCENDING);
            }
            tkals = builder.build().find(0, MAX_SUGGESTIONS);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each row becomes a new Kal with id 0 carrying the row's fvalue, rate and used count, and
        // a start taken from the starter form of its first character; these objects are not saved.
        for (KalTeketi tkal : tkals) {
            String value = tkal.getValue();
            String start = starterFidel(value);
            Kal kal = new Kal(0, start, value, tkal.getFvalue(), tkal.getRate(), tkal.getUsed(), true, value.length(), 0);
            match.add(kal);
        }
        return match;
    }

    static List<Kal> kalsFollowing(String follow, String word) {
        // Used rows come first, then rate-ordered rows whose value is not yet present, so the
        // result holds up to twice MAX_SUGGESTIONS distinct values.
        List<Kal> match = kalsFollowing(follow, word, true);
        List<Kal> matchTemp = kalsFollowing(follow, word, false);
        List<String> list = getValues(match);
        for (Kal kal : matchTemp) {
            if (!list.contains(kal.getValue())) {
                match.add(kal);
                list.add(kal.getValue());
            }
        }
        return match;
    }

    static List<String> wordsFollowing(String word) {
        // With an empty word the fvalue filter is dropped, so this returns the words stored after
        // word in any form.
        List<Kal> list = kalsFollowing(word, "");
        return getValues(list);
    }

    static List<String> wordsFollowing(List<String> follow, String word) {
        List<Kal> match = kalsFollowing(follow, word);
        return getValues(match);
    }

    static List<Kal> kalsFollowing(List<String> follow, String word) {
        // Tries each context key, longest first, and sets each candidate's followCount to twice
        // its key index plus two: for follow [t, b, a], index 0 is skipped and the keys are "ab"
        // with count 4 and "b" with count 2, so matches after the longer context score higher in
        // reorderByMatchingFidels. A word found under several keys appears more than once here;
        // reorderByRating drops the repeats later.
        List<Kal> match = new ArrayList<>();
        List<String> list = catWords(follow, 1); // 1: start from index 1 (not 0)
        for (int i = list.size() - 1; i >= 0; i--) {
            List<Kal> klist = kalsFollowing(list.get(i), word);
            for (Kal kal : klist) {
                kal.setFollowCount((i + 1) * 2);
                match.add(kal);
            }
        }
        return match;
    }

    private static List<String> catWords(List<String> follow, int from) {
        // Builds growing keys by prepending each next element from index from on: [c, b, a] with
        // from 1 gives ["b", "ab"]. Since splitTextReversed lists words last first, each key is a
        // run of preceding words in text order with no separator between them; a null list gives
        // an empty result.
        List<String> list = new ArrayList<>();
        if (follow != null) {
            String lastword = "";
            for (int i = from; i < follow.size(); i++) {
                String word = follow.get(i);
                lastword = word + lastword;
                list.add(lastword);
            }
        }
        return list;
    }

    static List<Kal> matchingKals(String word, boolean byStarterFidels, boolean byLength, boolean used, long[] notIn) {
        // Keeps rows whose start equals the starter form of word's first character, drops ids in
        // notIn, then matches word as a prefix of fvalue or of value; byLength keeps only rows of
        // exactly word's length. Any query exception yields an empty list.
        List<Kal> match = new ArrayList<>();
        try {
            String start = starterFidel(word);
            int len = word.length();
            QueryBuilder<Kal> builder = kalBox.query();
            builder.equal(Kal_.start, start);
            if (notIn != null && notIn.length > 0) {
                builder.notIn(Kal_.id, notIn);
            }
            if (byStarterFidels) {
                builder.startsWith(Kal_.fvalue, word);
            } else {
                builder.startsWith(Kal_.value, word);
            }
            if (byLength) {
                builder.equal(Kal_.len, len);
            }
            if (used) {
                builder.greater(Kal_.used, 0).order(Kal_.used, QueryBuilder.DESCENDING);
            } else {
                builder.order(Kal_.rate, QueryBuilder.DESCENDING);
            }
            // A one-character word may return MAX_SUGGESTIONS rows; a longer word only 5.
            int i = word.length() == 1 ? MAX_SUGGESTIONS : 5;
            match = builder.build().find(0, i);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return match;
    }

    static List<Kal> searchKals(String word, boolean byLength, boolean byUsed, long[] notIn) {
        // Also search in starter fidels
        String sword = toStarterFidels(word);
        // A word equal to its starter form is searched on fvalue alone; otherwise the literal word
        // is searched on value first, and any shortfall is filled from its starter form on fvalue
        // while excluding the ids already found.
        boolean allstarter = word.equals(sword);
        List<Kal> predicted = matchingKals(word, allstarter, byLength, byUsed, notIn);
        // Skip if all starter fidels or predictions reached max
        if (predicted.size() < MAX_SUGGESTIONS && !allstarter) {
            append(predicted, matchingKals(sword, true, byLength, byUsed, getIDs(predicted)));
        }
        return predicted;
    }

    private static List<Kal> searchKals(String word) {
        // Search kals by used words, by same length, then by any length
        List<Kal> predicted = new ArrayList<>();
        // Each pass excludes the ids gathered so far and append skips values already present, so a
        // word found in an earlier pass keeps its earlier position.
        append(predicted, searchKals(word, false, true, getIDs(predicted)));
        append(predicted, searchKals(word, true, false, getIDs(predicted)));
        append(predicted, searchKals(word, false, false, getIDs(predicted)));
        return predicted;
    }

    private static List<Kal> searchMatch(String word) {
        // When a word yields fewer than MAX_SUGGESTIONS hits it may borrow the results of its
        // one-character-shorter prefix, but only if that prefix is already cached, for example
        // after a search for the prefix; the borrowed list is only read, since append writes into
        // predicted.
        List<Kal> predicted = new ArrayList<>();
        // use cached results to improve performance and reduce cpu usage
        if (predictedKalCache != null && predictedKalCache.containsKey(word)) {
            predicted = predictedKalCache.get(word);
        } else {
            predicted = searchKals(word);
            // If predicted maximum predicted words is not reached
            // and word is multiple characters like ሰለ from user input
            if (predicted.size() < MAX_SUGGESTIONS && word.length() > 1) {
                // remove last ሰለ -> ሰ
                String last = dropLast(word);
                if (predictedKalCache.get(last) != null) {
                    // using previous predicted words
                    append(predicted, searchMatch(last));
                }
            }
            if (predictedKalCache == null) {
                predictedKalCache = new HashMap<>();
            }
            // The list is stored even when empty, so a repeated word never queries the boxes again
            // until clearSearchCache runs.
            predictedKalCache.put(word, predicted);
        }
        return predicted;
    }

    public static List<String> searchMatch(String word, List<String> follow) {
        // Only word forms the cache key, so a cached list is returned whatever follow holds until
        // clearSearchCache runs; a null or empty word returns a new empty list and caches nothing.
        List<String> list = new ArrayList<>();
        if (word != null && word.length() > 0) {
            // use cached results to improve performance and reduce cpu usage
            if (predictedCache != null && predictedCache.containsKey(word)) {
                return predictedCache.get(word);
            }

            // Context candidates come first so they keep their place when append meets the same
            // value among the prefix matches; all candidates are then ordered by use and rate, and
            // finally rescored by character similarity.
            List<Kal> predicted = kalsFollowing(follow, word);
            append(predicted, searchMatch(word));
            List<Kal> kals = reorderByRating(predicted);
            list = reorderByMatchingFidels(word, kals);
            // The exact typed word is removed from the suggestions.
            list.remove(word);
            if (predictedCache == null)
                predictedCache = new HashMap<>();
            predictedCache.put(word, list);
        }
        return list;
    }

    private static void append(List<Kal> org, List<Kal> list) {
        // Adds each kal from list whose value was not in org when the call began; org is changed
        // in place.
        List<String> values = getValues(org);
        for (Kal kal : list) {
            String val = kal.getValue();
            if (!values.contains(val)) {
                org.add(kal);
            }
        }
    }

    static List<String> getValues(List<Kal> kals) {
        List<String> list = new ArrayList<>();
        if (kals != null) {
            for (Kal kal : kals) {
                list.add(kal.getValue());
            }
        }
        return list;
    }

    static long[] getIDs(List<Kal> kals) {
        // Returns null for a null list; matchingKals treats null and empty arrays alike and
        // applies no exclusion.
        long[] ids = null;
        if (kals != null) {
            ids = new long[kals.size()];
            int i = 0;
            for (Kal kal : kals) {
                ids[i] = kal.getId();
                i++;
            }
        }
        return ids;
    }

    public static int wordRate(String word) {
        // Reads the score reorderByMatchingFidels stored under the typed word concatenated with
        // the candidate, so the argument must be that same concatenation; an unknown key gives 0.
        int rate = 0;
        if (wordRateCache != null && wordRateCache.containsKey(word)) {
            rate = wordRateCache.get(word);
        }
        return rate;
    }

    public static void clearSearchCache() {
        // The maps are replaced rather than cleared, so lists already handed to callers stay
        // unchanged.
        predictedCache = new HashMap<>();
        predictedKalCache = new HashMap<>();
        wordRateCache = new HashMap<>();
    }

    private static List<Kal> reorderByRating(List<Kal> predicted) {
        // Insertion sort, descending: each kal goes before the first kept entry it beats on used
        // count, or on rate when used counts are equal, otherwise at the end, so ties keep arrival
        // order; values already kept are discarded. Example: A (used 0, rate 5), B (used 2, rate
        // 1), C (used 0, rate 7) arriving in that order end as B, C, A.
        List<String> list = new ArrayList<>();
        List<Kal> kals = new ArrayList<>();
        for (Kal kal : predicted) {
            String value = kal.getValue();
            boolean found = false;
            int i = 0;
            for (Kal k : kals) {
                if (kal.getUsed() > k.getUsed()) {
                    found = true;
                    break;
                } else if (kal.getRate() > k.getRate() && kal.getUsed() == k.getUsed()) {
                    found = true;
                    break;
                }
                i++;
            }
            if (!list.contains(value)) { // Prevent duplicates
                if (found) {
                    kals.add(i, kal);
                    list.add(i, value);
                } else {
                    kals.add(kal);
                    list.add(value);
                }
            }
        }
        return kals;
    }

    private static List<String> reorderByMatchingFidels(String word, List<Kal> kals) {
        // Scores each candidate as wordMatchRate, plus 1 when lengths are equal, minus the
        // shortfall when the candidate is shorter than word, plus 1 if it was ever used, plus its
        // followCount. Example: a 3-character word, a 2-character candidate with match rate 4,
        // used once and followCount 2 scores 4 - 1 + 1 + 2 = 6.
        for (Kal kal : kals) {
            String value = kal.getValue();
            int used = kal.getUsed();
            int follow = kal.getFollowCount();
            int diff = word.length() - value.length();
            int rate = wordMatchRate(word, value);
            rate += diff == 0 ? 1 : diff > 0 ? -diff : 0;
            rate += used > 0 ? 1 : 0;
            rate += follow;
            String wordvalue = word + value;
            wordRateCache.put(wordvalue, rate);
        }
        // Inserts each value before the first placed value with a strictly lower score, giving a
        // descending order in which equal scores keep the order from reorderByRating.
        List<String> reordered = new ArrayList<>();
        List<String> vals = getValues(kals);
        for (String str : vals) {
            String wordstr = word + str;
            Integer tmp = wordRateCache.get(wordstr);
            int rate = tmp != null ? tmp : 0;
            int i = 0;
            for (String rstr : reordered) {
                wordstr = word + rstr;
                tmp = wordRateCache.get(wordstr);
                int r = tmp != null ? tmp : 0;
                if (rate > r) {
                    break;
                }
                i++;
            }
            if (i < reordered.size()) {
                reordered.add(i, str);
            } else {
                reordered.add(str);
            }

        }
        return reordered;
    }

    public static int wordMatchRate(String word1, String word2) {
        // Compares the words position by position up to the shorter length. A character in a fidel
        // set scores 1 when the other character is in the same set and 1 more when both are
        // identical and not a starter fidel; a character outside every set scores 1 only when
        // identical. Each scoring position adds 1 more when the previous one scored. Example: two
        // identical non-starter fidels at two positions give 2 then 2 + 1, so 5.
        char[] chars = word1.toCharArray();
        int match = 0;
        int consecutive = 0;
        int i = 0;
        for (char ch : chars) {
            if (i < word2.length()) {
                String set = fidelSet(String.valueOf(ch));
                char ch2 = word2.charAt(i);
                if (set != null && set.length() > 0) {
                    if (set.contains(String.valueOf(ch2))) {
                        match++;
                        if (ch == ch2 && !isStarterFidel(String.valueOf(ch))) {
                            match++;
                        }
                        match += consecutive;
                        consecutive = 1;
                    } else
                        consecutive = 0;
                } else if (ch == ch2) {
                    match++;
                    match += consecutive;
                    consecutive = 1;
                } else
                    consecutive = 0;
            } else
                break;
            i++;
        }
        return match;
    }

    public static Kal findKal(String word) {
        // Returns the first Kal whose value equals word exactly, or null when there is none or the
        // query throws; that exception is discarded without logging.
        Kal kal = null;
        try {
            QueryBuilder<Kal> builder = kalBox.query();
            builder.equal(Kal_.value, word);
            kal = builder.build().findFirst();
        } catch (Exception e) {

        }
        return kal;
    }

    public static boolean isInDictionary(String word) {
        return findKal(word) != null;
    }

    private static boolean incrementRate(String word) {
        // Raises both rate and used of the first matching row by one and saves it; false means the
        // word is not stored, which updateDictionary answers with addKal.
        Kal kal = findKal(word);
        if (kal != null) {
            kal.setRate(kal.getRate() + 1);
            kal.setUsed(kal.getUsed() + 1);
            kalBox.put(kal);
            return true;
        }
        return false;
    }

    private static boolean incrementTeketiRate(String after, String word) {
        // Like incrementRate, for the first row pairing the preceding-text key after with the
        // following word.
        QueryBuilder<KalTeketi> builder = kalTeketiBox.query();
        builder.equal(KalTeketi_.name, after).equal(KalTeketi_.value, word);
        KalTeketi tKal = builder.build().findFirst();
        if (tKal != null) {
            tKal.setRate(tKal.getRate() + 1);
            tKal.setUsed(tKal.getUsed() + 1);
            kalTeketiBox.put(tKal);
            return true;
        }
        return false;
    }

    static void deleteKal(String word) {
        // Removes every Kal row with this value and every KalTeketi row that has it as the
        // following word; rows where it is the name key remain.
        try {
            QueryBuilder<Kal> builder = kalBox.query();
            builder.equal(Kal_.value, word);
            builder.build().remove();

            QueryBuilder<KalTeketi> tbuilder = kalTeketiBox.query();
            tbuilder.equal(KalTeketi_.value, word);
            tbuilder.build().remove();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void addKal(String word) {
        // Id 0 makes ObjectBox assign a new id on put; the word starts with rate 1 and used 1, so
        // it also shows up in used-first searches.
        try {
            String start = starterFidel(word);
            String value = word;
            String fvalue = toStarterFidels(word);
            int len = value.length();
            Kal kal = new Kal(0, start, value, fvalue, 1, 1, true, len, 0);
            kalBox.put(kal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateDictionary(String text) {
        // Walks the words from last to first, giving each the context keys built from the words
        // before it. Example: if the separator set holds the space, "x y z" gives [z, y, x]; z is
        // recorded after "y" and "xy", y after "x", and x with no context.
        if (text != null && text.length() > 0) {
            List<String> words = splitTextReversed(text);
            int i = 0;
            for (String word : words) {
                List<String> follow = catWords(words, i + 1);
                updateDictionary(word, follow);
                i++;
            }
        }
    }

    private static void updateDictionary(String word, List<String> following) {
        try {
            // Nothing is written until the Kal table is fully loaded, so text typed during the
            // first load leaves no trace; an exception is printed and ends this word's updates.
            if (word != null && word.length() > 0 && isDictionaryLoaded()) {
                if (!incrementRate(word)) {
                    addKal(word);
                }

                // Update Teketi Kal dictionary
                // Increase rate or add first
                String fvalue = toStarterFidels(word);
                // Each context key either has its count raised or gets a new row with rate 1 and
                // used 1.
                for (String follow : following) {
                    if (!incrementTeketiRate(follow, word)) {
                        KalTeketi tKal = new KalTeketi(0, follow, word, fvalue, 1, 1);
                        kalTeketiBox.put(tKal);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Split text into words from the last word to the first
     */
    public static List<String> splitTextReversed(String text) {
        // Characters found in Pref.mWordSeparators end a word and runs of separators add no empty
        // entries; with comma and space as separators, "ab, cd" gives [cd, ab].
        List<String> list = new ArrayList<>();
        if (text != null && text.length() != 0) {
            String str = "";
            char[] chars = text.toCharArray();
            // Start parsing the text from end to beginning
            for (int i = chars.length - 1; i >= 0; i--) {
                char ch = chars[i];
                if (isWordSeparator(ch)) {
                    if (str.length() > 0) {
                        list.add(str);
                    }
                    str = "";
                } else {
                    // Appended in reverse to store
                    // the word in the correct order
                    str = ch + str;
                }
            }
            if (str.length() > 0) {
                list.add(str);
            }
        }
        return list;
    }

    static List<Kal> getUserKals() {
        // Returns every Kal row with the user flag set; a query failure gives an empty list.
        List<Kal> match = new ArrayList<>();
        try {
            QueryBuilder<Kal> builder = kalBox.query();
            builder.equal(Kal_.user, true);
            match = builder.build().find();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return match;
    }

    static void resetUsedRate() {
        // Resets used to 0 only for rows with the user flag unset, so user rows keep their counts
        // and still come first in used-ordered searches; rates are not touched.
        try {
            QueryBuilder<Kal> builder = kalBox.query();
            builder.equal(Kal_.user, false).greater(Kal_.used, 0);
            List<Kal> match = builder.build().find();
            for (Kal kal : match) {
                kal.setUsed(0);
                kalBox.put(kal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static long usedKals() {
        // Counts the same rows resetUsedRate would clear, loading all of them to count them.
        List<Kal> match = new ArrayList<>();
        try {
            QueryBuilder<Kal> builder = kalBox.query();
            builder.equal(Kal_.user, false).greater(Kal_.used, 0);
            match = builder.build().find();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return match.size();

    }

    public static boolean isFidel(char ch) {
        // The character is looked up as a one-character substring of the Pref string.
        return Pref.mAllFidels.contains(String.valueOf(ch));
    }

    public static boolean isFidelOrSlash(char ch) {
        return isFidel(ch) || ch == '/';
    }

    public static boolean isAllFidel(String word) {
        // An empty word returns true, since no character fails the test.
        char[] chars = word.toCharArray();
        for (char ch : chars) {
            if (!isFidel(ch)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAllFidelOrSlash(String word) {
        // False for null, empty, or a word starting with a slash; slashes are accepted anywhere
        // after the first character.
        if (word != null && word.length() > 0) {
            char[] chars = word.toCharArray();
            if (chars[0] != '/') {
                for (char ch : chars) {
                    if (!isFidelOrSlash(ch)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public static String fidelOnly(String word) {
        // Keeps only fidel characters in their order; null or empty input gives an empty string.
        String str = "";
        if (word != null && word.length() > 0) {
            char[] chars = word.toCharArray();
            for (char ch : chars) {
                if (isFidel(ch)) {
                    str += ch;
                }
            }
        }
        return str;
    }

    public static String fidelOrSlashOnly(String word) {
        // Same as fidelOnly but slashes are kept as well.
        String str = "";
        if (word != null && word.length() > 0) {
            char[] chars = word.toCharArray();
            for (char ch : chars) {
                if (isFidelOrSlash(ch)) {
                    str += ch;
                }
            }
        }
        return str;
    }

    public static String fidelSet(char fidel) {
        return fidelSet(String.valueOf(fidel));
    }

    public static String fidelSet(String fidel) {
        // Returns the first set in Pref.mAllFidelSet that contains the argument, or an empty
        // string, never null; callers check the length to tell the two apart.
        String s = "";
        for (String set : Pref.mAllFidelSet) {
            if (set.contains(fidel)) {
                s = set;
                break;
            }
        }
        return s;
    }

    public static boolean isStarterFidel(char fidel) {
        return Pref.mStarterFidels.contains(String.valueOf(fidel));
    }

    public static boolean isStarterFidel(String fidel) {
        return Pref.mStarterFidels.contains(fidel);
    }

    public static boolean isSameFidelFamily(char code, char code2) {
        // False when code belongs to no set, since the empty string contains no character.
        String family = PredictionEngine.fidelSet(code);
        return family.contains(String.valueOf(code2));
    }

    public static boolean isAllStarterFidels(String word) {
        // Unlike isAllFidel, an empty or null word returns false here.
        if (word != null && word.length() != 0) {
            char[] chars = word.toCharArray();
            for (char ch : chars) {
                if (!isStarterFidel(String.valueOf(ch))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static String toStarterFidels(String word) {
        // Maps each character to its starter form on its own, so the result has word's length; a
        // null word gives an empty string.
        String starterWord = "";
        for (int i = 0; word != null && i < word.length(); i++) {
            char ch = word.charAt(i);
            starterWord += starterFidel(ch);
        }
        return starterWord;
    }

    public static String starterFidel(char fidel) {
        return PredictionEngine.starterFidel(String.valueOf(fidel));
    }

    public static String starterFidel(String word) {
        // Only the first character is used: a starter fidel is returned as is, another fidel is
        // replaced by the first character of its set, and a character outside every set comes back
        // unchanged; null or empty gives "".
        String starter = first(word);
        if (starter.length() > 0 && !isStarterFidel(starter)) {
            String set = PredictionEngine.fidelSet(starter);
            if (set != null && set.length() > 0) {
                starter = String.valueOf(set.charAt(0));
            }
        }
        return starter;
    }

    public static String first(String word) {
        // A one-character word is returned itself; null or empty gives "".
        if (word == null || word.length() == 0) {
            word = "";
        } else if (word.length() != 1) {
            word = String.valueOf(word.charAt(0));
        }
        return word;
    }

    public static String last(String word) {
        // A one-character word is returned itself; null or empty gives "".
        if (word == null || word.length() == 0) {
            word = "";
        } else if (word.length() != 1) {
            word = String.valueOf(word.charAt(word.length() - 1));
        }
        return word;
    }

    public static String dropFirst(String word) {
        // Null and words of at most one character give "".
        String str = "";
        if (word != null && word.length() > 1) {
            str = word.substring(1, word.length());
        }
        return str;
    }

    public static String dropLast(String word) {
        // Null and words of at most one character give ""; searchMatch uses this to get the prefix
        // one character shorter.
        String str = "";
        if (word != null && word.length() > 1) {
            str = word.substring(0, word.length() - 1);
        }
        return str;
    }

    public static boolean isWordSeparator(int code) {
        // The int is narrowed to a char before the lookup.
        return Pref.mWordSeparators.contains(String.valueOf((char) code));
    }

    public static boolean isPunctuation(int code) {
        return Pref.mPunctuations.contains(String.valueOf((char) code));
    }

    //
    // FILE METHODS
    //
    private static List<String> readAssetFile(String file) {

        InputStream inputStream;
        // Reads the asset as UTF-8 lines; returns null when the asset cannot be opened, and the
        // lines read so far when reading fails midway.
        List<String> list = null;
        try {
            inputStream = mAssetManager.open(file);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            list = new ArrayList<>();
            while (true) {
                String line = inputReader.readLine();
                if (line == null)
                    break;
                list.add(line);
            }
            inputReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    private static HashMap loadFile(String file) {
        // A line with a '|' becomes an entry whose key is the first field and whose list holds the
        // remaining non-empty fields in order, e.g. "k|a||b" maps k to [a, b]; lines without '|'
        // are skipped, and a repeated key keeps the list of its last line.
        HashMap wordDictionary = new HashMap();
        List<String> lines = readAssetFile(file);
        for (String line : lines) {
            if (line.length() > 0 && line.contains("|")) {
                String[] words = line.split("\\|");
                ArrayList wordsList = new ArrayList();
                String firstWord = null;
                int i = 0;
                for (String word : words) {
                    if (i == 0) {
                        firstWord = word;
                    } else if (word.length() > 0) {
                        wordsList.add(word);
                    }
                    i++;
                }
                if (firstWord != null)
                    wordDictionary.put(firstWord, wordsList);
            }
        }
        return wordDictionary;
    }

    private static void writeToFile(Context context, List<String> lines, String file) {

        // MODE_PRIVATE replaces any earlier content of the file instead of appending.
        OutputStreamWriter outputStreamWriter;
        try {
            outputStreamWriter = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE));
            PrintWriter writer = new PrintWriter(outputStreamWriter);
            for (String line : lines) {
                writer.println(line);
            }
            writer.close();
            context.getFilesDir();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeTeketi(Context context) {
        // Builds lines of the form key|v1|v2 keeping only keys and following words that findKal
        // finds in the Kal table; a key with no such word is left out, so with an empty Kal table
        // every line is dropped.
        List<String> data = new ArrayList<String>();
        Map<String, List> kalsDic = loadFile("Text/am-wordbigrams.txt");
        for (Iterator<Map.Entry<String, List>> it = kalsDic.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, List> pair = it.next();
            String name = pair.getKey();
            if (isInDictionary(name)) {
                String line = name;
                List<String> kals = pair.getValue();
                boolean hasvalue = false;
                for (String value : kals) {
                    if (isInDictionary(value)) {
                        line += "|" + value;
                        hasvalue = true;
                    }
                }
                if (hasvalue) {
                    data.add(line);
                }
            }
        }
    }

    /**
     * loadDictionaryDB sets this before copying and skips all work while it is true.
     */
    public static boolean loadingDictioanry = false;

    public static void loadDictionaryDB() {
        if (!loadingDictioanry) {
            loadingDictioanry = true;
            InputStream input = null;
            OutputStream output = null;
            try {
                // Copies the bundled database asset into place unless a file over 50000000 bytes
                // is already there; a smaller file is overwritten in full.
                File dir = new File(path);
                File file = new File(path + name);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // A complete database is already in place
                if (file.exists() && file.length() > 50000000) {
                    return;
                }
                // Copies in 1024-byte chunks until read reports no more bytes.
                byte[] buffer = new byte[1024];
                int length;
                input = mAssetManager.open(asset + name);
                output = new FileOutputStream(file);
                while ((length = input.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                input.close();
                output.flush();
                output.close();
            } catch (Exception e) {
                // The streams are closed on failure; a partial file below the size limit is copied
                // over again on the next call.
                e.printStackTrace();
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e1) {

                }
            }
            loadingDictioanry = false;
        }
    }

}
