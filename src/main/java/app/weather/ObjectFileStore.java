package app.weather;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Singleton that keeps objects in app-private files using Java serialization. All four I/O methods
 * are synchronized on the one instance, so a read and a write of the same file never interleave.
 */
public class ObjectFileStore {

    static private ObjectFileStore store;

    private ObjectFileStore()
    {
        ;
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    static public ObjectFileStore getInstance()
    {
        if(ObjectFileStore.store == null)
        {
            ObjectFileStore.store = new ObjectFileStore();
        }

        return ObjectFileStore.store;
    }

    //파일에서 배열리스트 불러오기
    synchronized public ArrayList<LocationInfo> loadList(Context context, String fileName)
    {
        // A missing file, a broken stream or an unknown class all end in the catch below, so
        // this method returns null instead of throwing; the streams are closed either way.
        try (FileInputStream fInput = context.openFileInput(fileName);
             ObjectInputStream inputStream = new ObjectInputStream(fInput))
        {
            //객체의 논리적 순서대로 불러온다. 예) 객체A,B,C 를 파일에 기록했다면 같은 순서대로 불러야 한다.
            return (ArrayList<LocationInfo>)inputStream.readObject();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.d("kimi", "동 객체를 파일에서 읽어오기 실패!!");
        }

        // Null means nothing could be read, and callers must check for it.
        return null;
    }


    //배열리스트를 파일로 저장
    synchronized public void saveList(Context context, ArrayList<LocationInfo> list, String fileName)
    {
        try
        {
            // A null list leaves the file as it is.
            if(list == null)
            {
                return;
            }
            else
            {
                // MODE_PRIVATE replaces any existing file and keeps it readable only by this app.
                FileOutputStream fOutput = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                ObjectOutputStream outputStream = new ObjectOutputStream(fOutput);

                //객체의 논리적 순서대로 저장한다. 예) 객체A,B,C 를 순차적으로 기록하면 같은 순서대로 불러와야 한다.
                outputStream.writeObject(list);

                // Closing flushes the buffered serialized bytes, so without it the file may stay
                // incomplete.
                outputStream.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.d("kimi", "동 객체를 파일로 저장 실패!! ");
        }
    }

    //파일에서 객체 불러오기
    synchronized public Object loadObject(Context context, String fileName)
    {
        // Returns the stored object as Object; the caller casts it to the type that was saved.
        // Returns null on any failure.
        try (FileInputStream fInput = context.openFileInput(fileName);
             ObjectInputStream inputStream = new ObjectInputStream(fInput))
        {
            //객체의 논리적 순서대로 불러와야한다. 예) 객체A,B,C 를 파일에 기록했다면 같은 순서대로 불러야 한다.
            return inputStream.readObject();
        }
        catch(Exception e)
        {
            Log.d("kimi", "객체를 파일에서 읽어오기 실패!! fileName >> " + fileName + "/" + e.getMessage());
        }

        return null;
    }


    //객체를 파일로 저장
    synchronized public void saveObject(Context context, Object obj, String fileName)
    {
        try
        {
            if(obj == null)
            {
                return;
            }
            else
            {
                // Same as saveList. The file is replaced and readable only by this app.
                FileOutputStream fOutput = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                ObjectOutputStream outputStream = new ObjectOutputStream(fOutput);

                //내부의 객체들을 논리적 순서대로 저장한다. 예) 객체A,B,C 를 순차적으로 기록하면 같은 순서대로 불러와야 한다.
                outputStream.writeObject(obj);

                outputStream.close();
            }
        }
        catch(Exception e)
        {
            Log.d("kimi", "객체를 파일로 저장 실패!! >> " + fileName + "/" + e.getMessage());
        }
    }
}
