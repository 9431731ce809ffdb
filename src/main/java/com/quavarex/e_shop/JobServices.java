/*
 * Handles a scheduled job by starting ForegroundService and then finishing the job almost at once,
 * through an AsyncTask that simply passes the parameters back to the main thread.
 */
package com.quavarex.e_shop;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class JobServices extends JobService {

    private static final String TAG = "SyncService";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "on start job: " + params.getJobId());

        Intent intent = new Intent(getApplication(), ForegroundService.class);
        getApplication().startService(intent);
        new UpdateAppsAsyncTask().execute(params);

        // Returning true tells the scheduler the job stays active until jobFinished is called in
        // onPostExecute.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }

    private class UpdateAppsAsyncTask extends AsyncTask<JobParameters, Void, JobParameters[]> {


        @Override
        protected JobParameters[] doInBackground(JobParameters... params) {
            return params;
        }

        @Override
        protected void onPostExecute(JobParameters[] result) {
            for (JobParameters params : result) {
                // Passing false tells the scheduler this run needs no retry.
                jobFinished(params, false);
            }
        }
    }
}
