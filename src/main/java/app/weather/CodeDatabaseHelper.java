/*
 * Keeps one shared helper that copies the bundled dongcode.db asset into the app's files
 * directory, the first time the database is created or whenever the stored schema version is lower
 * than the one passed in, then opens that copy read-only in a static field. Table reads go through
 * queryTable, which queries the copy rather than the helper's own database. getInstance must run
 * before any other member, because the copy and open steps read the context it stores.
 */
package app.weather;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class CodeDatabaseHelper extends SQLiteOpenHelper {

    private static CodeDatabaseHelper instance;
    private static SQLiteDatabase database;
    static WeakReference<Context> contextRef;

    public static CodeDatabaseHelper getInstance(Context context) {
        // Replaced on every call, even after the instance exists, so the copy and open steps use
        // the latest context passed in.
        contextRef = new WeakReference<>(context);
        if (instance == null) {
            instance = new CodeDatabaseHelper(context, "dongcode.db", null, 20210116);
            // Forces the helper to open its database now, which runs onCreate or onUpgrade as
            // needed and then onOpen, so the read-only copy is ready before queryTable is used.
            instance.getReadableDatabase();
        }
        return instance;
    }

    private static void copyDatabaseFromAssets() {
        InputStream myInput = null;
        FileOutputStream myOutput = null;

        try {
            //응용프로그램에서 데이터베이스파일로 접근할수 있는 경로
            String path = contextRef.get().getFilesDir().getPath();
            AssetManager assets = contextRef.get().getAssets();
            Log.d("dbg", "copyDatabaseFromAssets 실행되었습니다");
            myInput = assets.open("dongcode.db");
            myOutput = new FileOutputStream(path + "dongcode.db");

            //1024바이트씩 파일복사
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and each chunk writes only the bytes actually
            // read, so the last partial buffer is not padded.
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Log.d("dbg", "DB 복사하기 에러 !!");
            e.printStackTrace();
        } finally {
            //사용했던 파일들을 닫는다
            try {
                if (myOutput != null) myOutput.close();
                if (myInput != null) myInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        try {
            Log.d("dbg", "SQLite DAtabase onOpen 메소드 실행 >> " + db);
            // Opened read-only from the copied file, separate from the db the helper passes in; on
            // failure the static field keeps its earlier value, which may be null.
            database = SQLiteDatabase.openDatabase(contextRef.get().getFilesDir().getPath() + "dongcode.db", null, SQLiteDatabase.OPEN_READONLY);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
        Log.d("dbg", "onUpgrade에서 copy db 실행 old:new >> " + oldVer + " : " + newVer);
        copyDatabaseFromAssets();
    }

    private CodeDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, version);
    }

    public Cursor queryTable(String table) {
        // The argument follows "SELECT * FROM", so it is a table name, optionally followed by
        // further clauses. Without an opened copy there is no cursor.
        if (database == null) return null;
        return database.rawQuery("SELECT * FROM " + table, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        copyDatabaseFromAssets();
    }
}
