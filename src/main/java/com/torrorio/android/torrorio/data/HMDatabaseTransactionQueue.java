/*
 * Holds SQL statements with their string arguments in memory and later runs them all inside one
 * SQLite transaction. The class is a lazily created singleton around one shared list that addEntry
 * appends to. execute groups the entries by priority and then by statement text, and runs
 * priorities in ascending order from 0 up to the highest one seen. Each distinct statement is
 * compiled once and rebound for each of its argument sets. The list is emptied whether the
 * transaction commits or rolls back.
 */
package com.torrorio.android.torrorio.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Transaction Queue. Adds all database transactions to the queue and executes
 * them altogether in a single transaction.
 */
public class HMDatabaseTransactionQueue {

	private static final String TAG = "HMDatabaseTransactionQ";
	public static HMDatabaseTransactionQueue instance = null;

	// --------------------------------

	private ArrayList<TransactionEntry> queue = new ArrayList<TransactionEntry>();

	// --------------------------------

	public static HMDatabaseTransactionQueue getInstance() {
		if (instance == null) {
			instance = new HMDatabaseTransactionQueue();
		}

		return instance;
	}

	public void addEntry(String statement, String[] args) {
		queue.add(new TransactionEntry(statement, args));
	}

	public void addEntry(String statement, String[] args, int priority) {
		queue.add(new TransactionEntry(statement, args, priority));
	}

    public void execute() {
    	if (queue.size() == 0) {
    		return;
    	}

        Log.d(TAG, "Transaction started: " + queue.size());


    	// Group the transactions by priority and statement
    	HashMap<String, HashMap<String, ArrayList<String[]>>> priorityQueue = new HashMap<String, HashMap<String, ArrayList<String[]>>>();

    	// Starts at 0, so the run loop always covers priority 0, and entries with a negative
    	// priority are grouped here but never visited or executed.
    	int maxPriority = 0;
    	for (TransactionEntry transaction: queue) {
    		if (transaction.priority > maxPriority) maxPriority = transaction.priority;

    		// Groups are keyed by the decimal string, for example priority 2 becomes "2"; the run
    		// loop rebuilds the same key with Integer.toString(i).
    		String prioStr = Integer.toString(transaction.priority);
    		HashMap<String, ArrayList<String[]>> statements = priorityQueue.get(prioStr);

    		if (statements == null) statements = new HashMap<String, ArrayList<String[]>>();

        	ArrayList<String[]> stmtParameters = statements.get(transaction.statement);
        	if (stmtParameters == null) stmtParameters = new ArrayList<String[]>();

        	stmtParameters.add(transaction.parameters);
        	// Both puts are needed because the list or the inner map may have just been created
        	// above and would otherwise be lost.
        	statements.put(transaction.statement, stmtParameters);
        	priorityQueue.put(prioStr, statements);
    	}
        
    	SQLiteDatabase database = Data.getInstance().getWritableDatabase();
		// Nothing below is kept unless setTransactionSuccessful is reached; otherwise
		// endTransaction rolls every statement back.
		database.beginTransactionNonExclusive();

		try {
			// Lower numbers run first, so an entry queued with priority 0 executes before one with
			// priority 1. Statements sharing a priority follow HashMap order, which is not
			// insertion order, but argument sets for one statement keep the order they were added.
			for (int i = 0; i<=maxPriority; i++) {
				String prioStr = Integer.toString(i);

				HashMap<String, ArrayList<String[]>> statements = priorityQueue.get(prioStr);
				if (statements == null) continue;

				// Iterate through transaction types
				Iterator<Map.Entry<String, ArrayList<String[]>>> transactionTypePairs = statements.entrySet().iterator();
	
				while (transactionTypePairs.hasNext()) {
					Map.Entry<String, ArrayList<String[]>> transactionTypePair = transactionTypePairs.next();

					// Iterate through transactions of a certain type
					ArrayList<String[]> arguments = transactionTypePair.getValue();

					// Compiling once per distinct statement text lets the loop below only rebind
					// and execute for each argument set.
					SQLiteStatement statement = database.compileStatement(transactionTypePair.getKey());
					try {
	
					for (String[] argument: arguments) {

						// Bind arguments to the statements
						for (int a=0; a<argument.length; a++) {
							// SQLite parameter indexes are 1-based, so argument[0] binds to
							// position 1, and a null element binds SQL NULL.
							if (argument[a] == null) {
								statement.bindNull(a+1);
							} else {
								statement.bindString(a+1, argument[a]);
							}
						}
	
						// Execute!
						statement.execute();
					}
					} finally {
						statement.close();
					}
				}
			}
			
			// Reached only if every statement in every priority executed without throwing.
			database.setTransactionSuccessful();

		} catch (Exception e) {
            // The error is only logged; execute returns normally and the caller gets no signal
            // that the batch was rolled back.
            Log.e(TAG, "Transaction error: " + e);

		} finally {
            Log.d(TAG, "Transaction finished: " + queue.size());

			// Cleared in the finally block, so entries from a failed batch are discarded rather
			// than kept for a retry.
			queue.clear();
			database.endTransaction();
		}
    }


	// --------------------------------

	final public static class QueueEntryType {
		public static final String insertWithOnConflict = "insertWithOnConflict";
		public static final String delete = "delete";
	}

	final public class TransactionEntry {

		public String statement;
		public String[] parameters;

		public int priority = 0;

		// --------------------------------
			
		public TransactionEntry(String statement, String[] parameters) {
			this.statement = statement;
			this.parameters = parameters;			
		}

		public TransactionEntry(String statement, String[] parameters, int priority) {
			this.statement = statement;
			this.parameters = parameters;			
			this.priority = priority;
		}

	}

}
