package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.os.Handler;
import android.text.TextUtils;

import com.torrorio.android.torrorio.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Runs commands one at a time. The head of the queue executes on the job handler thread. It stays
 * at the head until it finishes successfully or runs out of retries. If it reports nothing within
 * TIME_OUT, it is processed again as a failure.
 */
public class CommandQueue {

    /**
     * Milliseconds, as passed to postDelayed. An attempt that has not finished 5000 ms after
     * execute is treated as failed.
     */
    private static final int TIME_OUT = 5000;

    private static CommandQueue instance;

    public static CommandQueue getInstance() {
        if (instance == null) {
            instance = new CommandQueue();
        }
        return instance;
    }

    private final ArrayList<Command> queue = new ArrayList<>();

    private Handler jobHandler = ThreadUtils.createHandler("Job Handler");
    private Runnable jobRunnable = null;

    private Handler timeoutHandler = ThreadUtils.createHandler("Timeout Handler");
    private Runnable timeoutRunnable = null;

    /**
     * Add the new command to queue, if its queue size is one, then immediately execute the first element
     *
     * @param command
     */
    public void add(Command command) {
        synchronized (queue) {
            queue.add(command);

            // Only the first command added to an empty queue starts the job. Later commands wait
            // until process() moves past the ones ahead of them.
            if (queue.size() == 1) {
                runExecutionJobHandler();
            }
        }
    }

    /**
     * Remove a requested Command
     *
     * @param command
     */
    public void remove(Command command) {
        synchronized (queue) {
            boolean wasHead = !queue.isEmpty() && queue.get(0) == command;
            queue.remove(command);
            if (wasHead) {
                runExecutionJobHandler();
            }
        }
    }

    /**
     * Clear all pending job
     */
    public void clear() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Process a command that is executed and see if it was a success
     * if it was failed, we'll retry, if not we remove from the list
     *
     * then continue with the next command in the queue
     *
     * @param command
     */
    private void process(Command command) {
        synchronized (queue) {
            if (queue.size() > 0) {
                Command topElement = queue.get(0);

                // Reports from a command that is no longer at the head are ignored, so a late
                // callback cannot advance the queue.
                if (topElement == command) {
                    // shouldRetry() also counts this attempt. When it returns true the same head
                    // is executed again with a new id; otherwise the head is dropped and the next
                    // command runs.
                    if (!topElement.shouldRetry()) {
                        queue.remove(topElement);
                    }
                    runExecutionJobHandler();
                }
            }
        }
    }

    public static String randomCommandId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Start execute the top command and delay for 5 second to determine if its timeout
    */
    private void runExecutionJobHandler() {

        // Both runnables are created once and reused, so removeCallbacks can find the pending
        // timeout by identity.
        if (jobRunnable == null) {
            jobRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (queue) {
                        if (queue.size() > 0) {
                            Command command = queue.get(0);
                            // Each attempt gets a fresh id. A failure reported with the id of an
                            // earlier attempt no longer matches in onFinished.
                            startTimeoutHandler();

                            command.execute(CommandQueue.this, randomCommandId());
                        }
                    }
                }
            };
        }

        // Cancels the previous attempt's timeout before the next attempt is posted, so it cannot
        // fire against the new attempt.
        stopTimeoutHandler();

        jobHandler.post(jobRunnable);
    }

    /**
     * Stop the timeout handler timer
     */
    private void stopTimeoutHandler() {

        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

    }

    /**
     * Begin the timeout handler timer
     */
    private void startTimeoutHandler() {

        if (timeoutRunnable == null) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (queue) {
                        if (queue.size() > 0) {
                            Command command = queue.get(0);

                            // succeed is still false unless a success was reported, so a timeout
                            // counts as a failed attempt and goes through the retry logic.
                            process(command);
                        }
                    }
                }
            };
        }

        timeoutHandler.postDelayed(timeoutRunnable, TIME_OUT);
    }


    /**
     * A unit of work for CommandQueue. Subclasses start the work in onExecute and report through
     * onFinished with the id they were given.
     */
    public static abstract class Command {

        private CommandQueue commandQueue;
        private String currentId; //We only care about the most recent ID,
                                  //we process a command when we received a callback, and if it is not
                                  //the most recent ID we ignore it
        private int retries = 0; //this is for retries
        private int maxRetries = 5;

        private boolean succeed = false;

        public Command() {
        }

        /**
         * Call when call notify command done or timeout
         *
         * @param commandQueue
         * @param currentId
         */
        public void execute(CommandQueue commandQueue, String currentId) {
            // The id and queue are stored before onExecute, so an onFinished called synchronously
            // from inside onExecute still matches.
            this.currentId = currentId;
            this.commandQueue = commandQueue;

            onExecute(this.currentId);
        }

        public abstract void onExecute(String id);

        public int getMaxRetries() {
            return maxRetries;
        }

        public void setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
        }

        /**
         * Call when command is finished
         *
         * @param id
         * @param success
         */
        protected void onFinished(String id, boolean success) {
            // A failure is accepted only for the current attempt's id, but a success from any
            // attempt completes the command.
            if (TextUtils.equals(currentId, id) || success) {
                this.succeed = success;
                commandQueue.process(this);
            }
        }

        /**
         * Check to see if we should retry
         *
         */
        protected boolean shouldRetry() {
            // retries is never reset and counts both reported failures and timeouts. With
            // maxRetries 5, failures 1 to 4 return true and the 5th returns false, giving 5
            // executions in total. With 0 or 1 the command runs once.
            if (!succeed) {

                if (retries < getMaxRetries()) {
                    retries++;
                }
                return (retries < getMaxRetries()) ? true : false;
            }
            return false;
        }
    }

}
