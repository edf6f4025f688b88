/*
 * Builds the daily Morning Blessing from values kept in one private preference store. The settings
 * accessors read and write the name, birthday, reminder minutes and on flag. today() combines a
 * verse with a blessing line chosen by day number; the verse comes from a cache stamped with that
 * day, or from the bank otherwise. refresh() starts a background thread that fetches the newest
 * devotion post, parses its opening quoted verse with readVerse, and caches it only when the post
 * is dated today. markHeard() and streak() keep a consecutive-day counter in the same store.
 */
package dev.pages.slgrace_music.twa;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Morning Blessing.
 *
 * The blessing is a verse and reference, folded with the user's name, a
 * blessing line picked from a baked bank by the day number (Sundays add a
 * closing clause, a birthday replaces the line), and a day-based streak
 * counter. The verse comes from the bank unless today's devotion post has
 * been fetched and cached, in which case its opening verse, title and audio
 * key are used instead.
 */
public final class Blessing {

    /**
     * Private constructor; every method here is static, and the methods share state only through
     * the preference store.
     */
    private Blessing(){}

    private static SharedPreferences sp(Context c){
        // Every setting, cache entry, fetch marker and streak value in this class lives in this
        // one private preference file, so key names must stay distinct across sections.
        return c.getSharedPreferences("sgm", Context.MODE_PRIVATE);
    }

    // =====================================================================
    // Settings — name, birthday, reminder time, on/off
    // =====================================================================
    public static String name(Context c){
        String s=sp(c).getString("blessing_name","");
        // Trimming here means a name made only of spaces counts as no name for hasName and
        // greetingText.
        return s==null?"":s.trim();
    }
    public static boolean hasName(Context c){ return name(c).length()>0; }
    public static void setName(Context c,String n){
        // Null becomes empty and the value is trimmed before storing, so name() returns exactly
        // what was kept.
        sp(c).edit().putString("blessing_name", n==null?"":n.trim()).apply();
    }

    public static String birthday(Context c){ // "MM-DD" or ""
        // Returned without checks; isBirthdayToday only matches a stored value of exactly five
        // characters.
        String s=sp(c).getString("blessing_birthday","");
        return s==null?"":s;
    }
    public static void setBirthday(Context c,String mmdd){
        // No format check; a value that is not zero-padded, such as "3-5", never matches the
        // "03-05" form built by lagosMmDd.
        sp(c).edit().putString("blessing_birthday", mmdd==null?"":mmdd).apply();
    }

    /**
     * Minutes after midnight: 6*60+30 = 390, which timeLabel shows as 6:30 AM.
     */
    public static final int DEFAULT_MINUTES = 6*60+30;
    public static int minutes(Context c){
        return sp(c).getInt("blessing_minutes", DEFAULT_MINUTES);
    }
    public static void setMinutes(Context c,int m){
        // Stored as given; timeLabel and BlessingAlarm.ensure split it into hours and minutes with
        // /60 and %60.
        sp(c).edit().putInt("blessing_minutes", m).apply();
    }

    /**
     * Off by default, so BlessingAlarm.ensure cancels rather than arms until true has been stored.
     */
    public static boolean isOn(Context c){ return sp(c).getBoolean("blessing_on",false); }
    public static void setOn(Context c,boolean on){
        sp(c).edit().putBoolean("blessing_on",on).apply();
    }

    public static String timeLabel(Context c){
        // Example: 390 gives h=6, mi=30; 750 gives h=12, mi=30.
        int m=minutes(c), h=m/60, mi=m%60;
        // Hour 0 and hour 12 both display as 12, so 0 renders as 12:00 AM and 750 as 12:30 PM.
        int h12=h%12; if(h12==0) h12=12;
        // Single-digit minutes get a leading zero, so 365 renders as 6:05 AM rather than 6:5 AM.
        return h12+":"+(mi<10?"0":"")+mi+(h<12?" AM":" PM");
    }

    // =====================================================================
    // Today's pick — cached platform wording or the local bank
    // =====================================================================
    public static long todayNumber(){
        // One numbering serves the cache stamp, the fetch marker, the bank index and the streak,
        // so all of them roll over together.
        return DailyPick.dayNumber(System.currentTimeMillis());
    }

    // Sunday is the day number ≡ 3 (mod 7).
    public static boolean isSunday(long day){
        // floorMod keeps the result in 0..6 even for negative day numbers; day 3 gives (3+4) mod 7
        // = 0, as does day 10, while day 4 gives 1.
        return Math.floorMod(day+4,7)==0;
    }

    /**
     * Formats a moment as zero-padded MM-DD in the fixed Africa/Lagos zone, whatever the device's
     * own zone is.
     */
    private static String lagosMmDd(long epochMs){
        Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("Africa/Lagos"));
        cal.setTimeInMillis(epochMs);
        // Calendar months start at zero, hence +1; March 5 becomes "03-05".
        int mo=cal.get(Calendar.MONTH)+1, da=cal.get(Calendar.DAY_OF_MONTH);
        return (mo<10?"0":"")+mo+"-"+(da<10?"0":"")+da;
    }

    public static boolean isBirthdayToday(Context c){
        String bd=birthday(c);
        // The length check rejects the empty default before comparing; a stored "03-05" matches
        // only while the Lagos calendar date is March 5.
        return bd.length()==5 && bd.equals(lagosMmDd(System.currentTimeMillis()));
    }

    // [verse, ref, blessing-line], picked by day number.
    private static final String[][] BANK = {
        {"This is the day which the LORD hath made; we will rejoice and be glad in it.","Psalm 118:24","May your day be filled with rejoicing, and may gladness meet you at every door."},
        {"It is of the LORD's mercies that we are not consumed, because his compassions fail not. They are new every morning: great is thy faithfulness.","Lamentations 3:22-23","May fresh mercy find you this morning, and may His faithfulness carry you through the day."},
        {"Fear thou not; for I am with thee: be not dismayed; for I am thy God: I will strengthen thee; yea, I will help thee; yea, I will uphold thee with the right hand of my righteousness.","Isaiah 41:10","May you walk today without fear, upheld by the right hand of God."},
        {"The LORD is my shepherd; I shall not want.","Psalm 23:1","May the Shepherd lead you beside still waters today, and may you lack nothing you need."},
        {"For I know the thoughts that I think toward you, saith the LORD, thoughts of peace, and not of evil, to give you an expected end.","Jeremiah 29:11","May God's good thoughts toward you unfold today, one peaceful step at a time."},
        {"Trust in the LORD with all thine heart; and lean not unto thine own understanding.","Proverbs 3:5","May your heart rest in His leading today, and may every crooked path be made straight."},
        {"The LORD bless thee, and keep thee: The LORD make his face shine upon thee, and be gracious unto thee: The LORD lift up his countenance upon thee, and give thee peace.","Numbers 6:24-26","May the face of the LORD shine on you today, and may His peace guard your going out and your coming in."},
        {"Have not I commanded thee? Be strong and of a good courage; be not afraid, neither be thou dismayed: for the LORD thy God is with thee whithersoever thou goest.","Joshua 1:9","May courage rise in you this morning, for the LORD your God goes with you wherever you go."},
        {"My voice shalt thou hear in the morning, O LORD; in the morning will I direct my prayer unto thee, and will look up.","Psalm 5:3","May your prayers be heard this morning, and may you look up all day with expectation."},
        {"But they that wait upon the LORD shall renew their strength; they shall mount up with wings as eagles; they shall run, and not be weary; and they shall walk, and not faint.","Isaiah 40:31","May your strength be renewed today, and may you rise on wings above every weariness."},
        {"The LORD thy God in the midst of thee is mighty; he will save, he will rejoice over thee with joy; he will rest in his love, he will joy over thee with singing.","Zephaniah 3:17","May you hear it today: the LORD rejoices over you with singing."},
        {"Cause me to hear thy lovingkindness in the morning; for in thee do I trust: cause me to know the way wherein I should walk; for I lift up my soul unto thee.","Psalm 143:8","May His lovingkindness be the first sound of your morning, and may He show you the way to walk."},
        {"And the LORD, he it is that doth go before thee; he will be with thee, he will not fail thee, neither forsake thee: fear not, neither be dismayed.","Deuteronomy 31:8","May you go into today knowing the LORD has already gone before you, and He will not leave you."},
        {"O satisfy us early with thy mercy; that we may rejoice and be glad all our days.","Psalm 90:14","May His mercy satisfy you early today, and fill the whole day with gladness."},
        {"I can do all things through Christ which strengtheneth me.","Philippians 4:13","May Christ strengthen you today for every good thing set before you."},
        {"Blessed are they that mourn: for they shall be comforted.","Matthew 5:4","May the comfort of God meet you tenderly today, and turn every sorrow toward hope."}
    };
    /**
     * Added after the day's bank line, with a space between them, on days isSunday accepts.
     */
    private static final String SUNDAY_EXTRA =
        "And because today is the Lord's day, may your heart rest, may your song rise, and may His house be glad to see you.";
    /**
     * Takes the place of the bank line and any Sunday clause whenever isBirthdayToday holds.
     */
    private static final String BIRTHDAY_LINE =
        "And today we thank God for the gift of your life. May your new year be crowned with His goodness, and may every day of it be blessed.";

    private static String[] bankEntry(long day){
        int n=BANK.length;
        // floorMod maps any day number into 0..n-1; with the 16 entries, day 35 picks index 3 and
        // day -1 picks index 15.
        return BANK[(int)Math.floorMod(day,(long)n)];
    }

    /**
     * Mutable holder returned by today(); title and audioKey are only ever filled from the cache,
     * and line is always filled by blessingLine.
     */
    public static final class Content {
        public String verse="", ref="", line="", title="", audioKey="";
        /**
         * True only when the cached entry supplied a non-empty verse.
         */
        public boolean fromPlatform=false; // real devotion wording
    }

    public static Content today(Context c){
        long day=todayNumber();
        Content out=new Content();
        SharedPreferences p=sp(c);
        // The cache is read only when it is stamped with today's day number, so an older cached
        // post is ignored after the day changes.
        if(p.getLong("blessing_cache_day",-1)==day){
            try{
                // A missing cache string is empty text, which fails to parse; the catch then
                // leaves every field empty.
                JSONObject j=new JSONObject(p.getString("blessing_cache",""));
                out.verse=j.optString("verse",""); out.ref=j.optString("ref","");
                out.title=j.optString("title",""); out.audioKey=j.optString("audio_key","");
                out.fromPlatform=out.verse.length()>0;
            }catch(Exception ignore){}
        }
        // Falls back to the bank when there was no cache, a parse failure or an empty cached
        // verse; in that last case any cached title and audio key stay set.
        if(out.verse.length()==0){
            String[] e=bankEntry(day);
            out.verse=e[0]; out.ref=e[1];
        }
        // The blessing line never comes from the platform post, only from the bank, the day and
        // the birthday.
        out.line=blessingLine(c,day);
        return out;
    }

    /** The algorithmic blessing line for a given day + the user's birthday. */
    public static String blessingLine(Context c,long day){
        // Checked first, so a birthday that falls on a Sunday gets BIRTHDAY_LINE with no Sunday
        // clause.
        if(isBirthdayToday(c)) return BIRTHDAY_LINE;
        String base=bankEntry(day)[2];
        // Example: day 3 is a Sunday, so it returns BANK[3]'s line, a space, then SUNDAY_EXTRA;
        // day 4 returns BANK[4]'s line alone.
        return isSunday(day) ? base+" "+SUNDAY_EXTRA : base;
    }

    /** "Good morning." / "Good morning, <name>." for the headline. */
    public static String greetingText(Context c){
        String n=name(c);
        // name() already trims, so no stray spaces appear before the comma or the period.
        return n.length()>0 ? "Good morning, "+n+"." : "Good morning.";
    }

    /** The blessing body: verse, reference and blessing line. */
    public static String bodyText(Context c){
        // Goes through today(), so the verse may be the cached post's verse rather than the
        // bank's.
        Content t=today(c);
        StringBuilder sb=new StringBuilder();
        sb.append(t.verse);
        // Omitted when the cache held an empty reference; with "Psalm 23:1" the text reads: verse,
        // " — Psalm 23:1.", then the line.
        if(t.ref.length()>0) sb.append(" — ").append(t.ref).append(".");
        sb.append(" ").append(t.line);
        return sb.toString();
    }

    // =====================================================================
    // Platform wording + audio key — best-effort, cached per day
    // =====================================================================
    private static volatile boolean refreshing=false;

    public static void refresh(final Context ctx){
        try{
            // Returns while an earlier fetch thread has not yet cleared the flag.
            if(refreshing) return;
            SharedPreferences p=sp(ctx);
            long day=todayNumber();
            // Stops early only when both today's cache and today's fetch marker are present, so a
            // fetch that ran today without caching is tried again on the next call.
            if(p.getLong("blessing_cache_day",-1)==day
                    && p.getLong("blessing_fetch_day",-1)==day) return;
            // Set before the thread starts, so calls made while the fetch is running return at the
            // check above.
            refreshing=true;
            // The network work runs off the caller's thread; any throwable is swallowed and the
            // flag is then cleared, so a later call can start again.
            new Thread(new Runnable(){ @Override public void run(){
                try{ fetchOnce(ctx); }catch(Throwable ignore){}
                refreshing=false;
            }},"sgm-blessing-fetch").start();
        }catch(Throwable ignore){}
    }

    // One list call (the devotion feed) + at most one detail call; the
    // fetch-day marker is set whether or not it succeeds. The post's body is
    // expected to open with the daily verse in quotes, with its reference on
    // a following line.
    private static void fetchOnce(Context ctx){
        SharedPreferences p=sp(ctx);
        // Written first, so the marker is set even when every step below returns early.
        p.edit().putLong("blessing_fetch_day", todayNumber()).apply();
        // Only the first entry of the devotion feed is considered.
        JSONObject j=fetchJson("/api/posts?category=devotion");
        if(j==null) return;
        JSONArray a=j.optJSONArray("posts");
        if(a==null || a.length()==0) return;
        JSONObject row=a.optJSONObject(0);
        if(row==null) return;
        String slug=row.optString("slug","");
        if(slug.length()==0) return;
        JSONObject full=fetchJson("/api/posts/"+slug);
        if(full==null) return;
        JSONObject post=full.optJSONObject("post");
        // Accepts either a response that wraps the post under "post" or one that holds the post's
        // fields at the top level.
        if(post==null) post=full;
        long created=post.optLong("created_at",0);
        long day=DailyPick.dayNumber(created);
        // A missing created_at gives 0 and is rejected; a post from another day is skipped, so the
        // bank stays in use until today's post appears.
        if(created<=0 || day!=todayNumber()) return; // not today's post
        String body=post.optString("body","");
        // The text to parse is the first non-empty field among body, writeup and content.
        if(body.length()==0) body=post.optString("writeup","");
        if(body.length()==0) body=post.optString("content","");
        String[] vr=readVerse(body);
        if(vr==null) return;
        try{
            JSONObject ent=new JSONObject();
            ent.put("verse",vr[0]); ent.put("ref",vr[1]);
            ent.put("title",post.optString("title",""));
            String ak=post.optString("audio_key","");
            // audio_url is used when audio_key is empty; either one is stored under audio_key.
            if(ak.length()==0) ak=post.optString("audio_url","");
            ent.put("audio_key", ak);
            // Stamped with the post's day, which equals today here, so today() uses this entry
            // until the day number changes.
            p.edit().putLong("blessing_cache_day",day)
                    .putString("blessing_cache", ent.toString()).apply();
        }catch(Exception ignore){}
    }

    // Expects: "“verse” \n ... \n — Ref (KJV)".
    // Returns [verse, ref] or null.
    static String[] readVerse(String body){
        if(body==null) return null;
        try{
            String t=body.trim();
            if(t.length()<4) return null;
            int open; char c0=t.charAt(0);
            // A straight quote (char 34) must close with another straight quote and a left curly
            // quote with the right curly quote U+201D; any other first character rejects the body.
            if(c0=='"') open=34;
            else if(c0=='“') open=0x201D;
            else return null;
            int close=t.indexOf(open,1);
            // close<=1 rejects both a missing closing quote (-1) and a closing quote right after
            // the opening one.
            if(close<=1) return null;
            String verse=t.substring(1,close).trim();
            String after=t.substring(close+1);
            // Only the text after the closing quote is searched for the reference.
            String[] lines=after.split("\n");
            String ref="";
            for(String raw:lines){
                String s=raw.trim();
                // A line containing "(KJV)" wins and ends the search, even over an earlier dash
                // line; "— Lamentations 3:22-23 (KJV)" becomes "Lamentations 3:22-23".
                if(s.contains("(KJV)")){
                    ref=s.replace("—","").replace("(KJV)","").trim();
                    // strip only a leading dash so verse ranges like 3:22-23 survive
                    while(ref.startsWith("-")) ref=ref.substring(1).trim();
                    break;
                }
                // Fallback: the first line starting with an em dash is kept unless a "(KJV)" line
                // turns up later.
                if(ref.length()==0 && s.length()>0 && s.startsWith("—"))
                    ref=s.replace("—","").trim();
            }
            if(verse.length()==0) return null;
            // The reference may be empty; bodyText then leaves it out.
            return new String[]{verse, ref};
        }catch(Exception e){ return null; }
    }

    /**
     * Sends a GET for a path on the fixed devotion host and parses the whole response as one JSON
     * object; an HTTP status of 400 or more, a network error or a body that is not a JSON object
     * all give null.
     */
    private static JSONObject fetchJson(String path){
        HttpURLConnection conn=null;
        try{
            URL url=new URL("https://devotions.example"+path);
            conn=(HttpURLConnection)url.openConnection();
            // These limits keep the background thread from hanging: 15 s to connect and 20 s for
            // each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Accept","application/json");
            int code=conn.getResponseCode();
            if(code>=400) return null;
            BufferedReader br=new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb=new StringBuilder();
            char[] buf=new char[4096]; int r;
            while((r=br.read(buf))>0) sb.append(buf,0,r);
            br.close();
            return new JSONObject(sb.toString());
        }catch(Exception e){
            return null;
        }finally{
            // Runs on every path, including the early returns.
            if(conn!=null) conn.disconnect();
        }
    }

    // =====================================================================
    // Streak — gentle, day-based
    // =====================================================================
    public static int streak(Context c){ return sp(c).getInt("blessing_streak",0); }

    /** Records today as heard; extends the streak if yesterday was heard, else restarts it. */
    public static void markHeard(Context ctx){
        try{
            long day=todayNumber();
            SharedPreferences p=sp(ctx);
            long last=p.getLong("blessing_last_day",-1);
            // A second call on the same day changes nothing, so repeated plays do not raise the
            // count.
            if(last==day) return;
            // Example: last=99 with day=100 adds one to the stored streak; last=97 or -1 (never
            // heard) restarts at 1.
            int st = (last==day-1) ? 1+p.getInt("blessing_streak",0) : 1;
            // Day and count are written in one edit so they stay in step.
            p.edit().putLong("blessing_last_day",day).putInt("blessing_streak",st).apply();
        }catch(Throwable ignore){}
    }
}
