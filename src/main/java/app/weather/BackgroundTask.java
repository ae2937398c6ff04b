/*
 * Runs a subclass's doInBackground on a fresh thread and hands its value to onPostExecute on the
 * main thread. execute stores the input and calls onPreExecute on the caller's thread, then run
 * stores the result in a field that the handler reads.
 */
package app.weather;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs doInBackground on a new thread for each execute call, then onPostExecute with its result.
 */
public abstract class BackgroundTask<T1, T2> implements Runnable
{
    T1 input;
    T2 result;
    Handler handler;
    public final int messageWhat = 0;

    public BackgroundTask()
    {
        // The handler is bound to the main looper, so onPostExecute runs on the main thread
        // whichever thread called execute.
        handler = new Handler(Looper.getMainLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);
                        onPostExecute(result);
                    }
                };
    }

    public final void execute(T1 input)
    {
        this.input = input;
        this.onPreExecute();
        new Thread(this).start();
    }

    public void onPreExecute()
    {
        //nothing to do
    }

    @Override
    public void run()
    {
        result = doInBackground(input);
        // The message carries no data; handleMessage reads the result field set just above.
        handler.sendEmptyMessage(messageWhat);
    }

    protected abstract T2 doInBackground(T1 input);

    protected abstract void onPostExecute(T2 result);
}
