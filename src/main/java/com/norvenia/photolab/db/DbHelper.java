/*
 * Opens and maintains the app's one SQLite database. A lazily built singleton opens it writable on
 * construction; if that throws, it kills other processes running under the app's own uid, found by
 * parsing ps output, and tries once more. onCreate drops five tables, creates recent, favorites
 * and seasonal in code, and loads the rest from the asset script db.sql. onUpgrade runs
 * version-keyed steps, then drops templates and groups and reloads them from that script, falling
 * back to onCreate when anything throws.
 */
package com.norvenia.photolab.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.StringTokenizer;

class DbHelper extends SQLiteOpenHelper {
    /**
     * Column positions of PID and USER in the ps header, cached across calls; -1 means not yet
     * found, and the header is parsed again on the next call while either is still -1.
     */
    static int pidColumn = -1;
    static int userColumn = -1;

    private static volatile DbHelper instance;

    private final Context context;

    private DbHelper(Context context) {
        // The version 20 here is what the oldVersion checks in onUpgrade compare against.
        super(context, "photolab.db", null, 20);
        this.context = context;
        try {
            // Opening here makes schema creation or upgrade happen at construction, so a locked
            // file shows up now; the retry in the catch is unguarded, so a second failure
            // propagates out of getInstance.
            getWritableDatabase();
        } catch (Throwable throwable) {
            Log.i("DBHelper", "Database is locked, trying to kill any zombie processes.", throwable);
            killZombieProcesses();
            getWritableDatabase();
        }
    }

    /**
     * Double-checked locking on the volatile field builds at most one helper, and it keeps the
     * application context rather than the caller's.
     */
    public static DbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (instance == null) {
                    instance = new DbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The first ps line is the header; each later line is split on whitespace and its USER name is
     * mapped to a uid. Any process with our uid is killed, except this process and the ps command
     * itself. A non-numeric PID or a header lacking either column ends the scan in the catch,
     * which only logs.
     */
    private static void killZombieProcesses() {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            is = Runtime.getRuntime().exec("ps").getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr, 2048);

            String line = br.readLine();
            // Once both columns are cached, the header line read above is simply skipped.
            if (pidColumn == -1 || userColumn == -1) {
                // header
                StringTokenizer st = new StringTokenizer(line);
                int i = 0;

                // Every token advances i, so i is the column index; e.g. header "USER PID PPID"
                // gives userColumn 0 and pidColumn 1.
                while (st.hasMoreTokens()) {
                    line = st.nextToken();
                    if ("PID".equalsIgnoreCase(line)) {
                        pidColumn = i;
                    } else if ("USER".equalsIgnoreCase(line)) {
                        userColumn = i;
                    }
                    i++;
                }
            }

            int ourPid = android.os.Process.myPid();
            int ourUid = android.os.Process.myUid();

            while ((line = br.readLine()) != null) {
                // Split the line into words.
                final String[] tokens = line.split("\\s+");

                if (tokens.length > pidColumn && tokens.length > userColumn) {
                    int uid = android.os.Process.getUidForName(tokens[userColumn]);
                    // The last token is the command name, which spares the ps process started
                    // above, since it also runs under our uid.
                    if (uid == ourUid && !"ps".equalsIgnoreCase(tokens[tokens.length - 1])) {

                        int pid = Integer.parseInt(tokens[pidColumn]);
                        // Skipping our own pid keeps this process alive for the retry in the
                        // constructor.
                        if (pid != ourPid) {
                            android.os.Process.killProcess(pid);
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            Log.i("DBHelper", "Finding zombie processes throws", throwable);
        } finally {
            closeStreams(is, isr, br);
        }
    }

    /**
     * Each close has its own try, so a failure closing one wrapper still lets the others be
     * closed.
     */
    private static void closeStreams(InputStream is, InputStreamReader isr, BufferedReader br) {
        if (br != null) {
            try {
                br.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        if (isr != null) {
            try {
                isr.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        if (is != null) {
            try {
                is.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * execSQL runs one statement per call, so the script is split: blank lines and lines starting
     * with -- are skipped, and a statement ends at any line ending in ';', even a comment line. A
     * failing statement is logged and the rest still run; an unreadable asset is logged and
     * nothing runs.
     */
    private void runScript(SQLiteDatabase db, String fileName) {
        try {
            String line = null;

            InputStream in = context.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            // statements are collected line by line up to a trailing ';'
            do {
                StringBuilder sb = new StringBuilder(1000);

                while ((line = reader.readLine()) != null) {
                    if (!TextUtils.isEmpty(line) && !line.startsWith("--")) {
                        sb.append(line).append("\n");
                    }
                    if (line.endsWith(";")) {
                        break;
                    }
                }

                try {
                    String sql = sb.toString();
                    if (!TextUtils.isEmpty(sql)) {
                        db.execSQL(sql);
                    }
                } catch (Throwable e) {
                    Log.e("DBHelper", line, e);
                }
            } while (line != null);
            in.close();

        } catch (IOException e) {
            Log.e("DBHelper", "runCreateScript", e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first lets onCreate also rebuild a database that already has these tables, as
        // onUpgrade does after a failure.
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "templates"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "groups"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "recent"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "favorites"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "seasonal"));

        db.execSQL("CREATE TABLE recent (_id TEXT PRIMARY KEY,uri TEXT NOT NULL,file TEXT,"
                + "date TIMESTAMP DEFAULT CURRENT_TIMESTAMP,is_hidden BOOLEAN DEFAULT 0)");
        db.execSQL("CREATE TABLE favorites (_id integer PRIMARY KEY)");
        db.execSQL("CREATE TABLE seasonal (_id integer)");

        // templates and groups are created only by this script.
        runScript(db, "db.sql");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DBHelper", "Upgrading database from version "
                + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        boolean success = false;
        // No transaction of its own: the helper already runs this in its upgrade transaction, and a
        // failed inner one would make it roll back the onCreate rebuild and the version bump too.
        try {
            // Steps are keyed on the old version, so a database several versions behind runs each
            // later step in order; e.g. from version 5, favorites is created and filled from
            // templates rows with is_favorite>0 before the old templates table is dropped below,
            // then recent and seasonal are recreated.
            if (oldVersion < 7) {
                db.execSQL("CREATE TABLE favorites (_id integer PRIMARY KEY)");
                db.execSQL("insert into favorites select _id from templates WHERE is_favorite>0;"); // migrate favorites from previous table
            }
            if (oldVersion < 10) {
                db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "recent"));
                db.execSQL("CREATE TABLE recent (_id TEXT PRIMARY KEY,uri TEXT NOT NULL,file TEXT,"
                        + "date TIMESTAMP DEFAULT CURRENT_TIMESTAMP,is_hidden BOOLEAN DEFAULT 0)");
            }
            if (oldVersion < 20) {
                db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "seasonal"));
                db.execSQL("CREATE TABLE seasonal (_id integer)");
            }
            // templates and groups are rebuilt from the asset on every upgrade, while favorites
            // and recent keep their rows unless a step above recreated them.
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "templates"));
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "groups"));
            runScript(db, "db.sql");
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After any exception onCreate drops and rebuilds every table, losing favorites and recents.
        if (!success) {
            onCreate(db);
        }
    }
}
