/*
 * Queues link and unlink requests between native contacts and user records, then applies them to
 * the system contacts provider on one background thread. Callers add tasks with linkUser or
 * unlinkUser and call execute, which hands a snapshot of the queue to a single-thread executor and
 * empties it. The worker splits the tasks into sections of five. For each section it looks up
 * existing raw contact ids, lets each task append its provider operations to a shared batch,
 * applies the batch, and reports the outcome back to each task from the batch results.
 */
package com.elvavo.account;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactSyncExecutor {

	private static final String DEBUG_TAG = ContactSyncExecutor.class.getSimpleName();
	/**
	 * Created lazily by execute and shared by all instances, so each submitted run waits until the
	 * previous one has finished.
	 */
	private static ExecutorService contactSyncExecutorService = null;

	/**
	 * Within one section a task is driven in this order: getElvavoUser and setRawId during the
	 * lookup, then buildOperation, onApply, and finally onSuccess or onFailure once the batch has
	 * been applied. None of these run if the section lookup fails.
	 */
	private interface ContactSyncTask {
		void buildOperation(Context context, ArrayList<ContentProviderOperation> batchOperation, Hashtable<String, Integer> batchInsertIds);
		/**
		 * Index into the batch results that holds this task's outcome, or a negative value when
		 * there is no result to read.
		 */
		int getOperationIndex();

		DBElvavoUser getElvavoUser();
		void setRawId(long rawId);

		void onApply();
		void onSuccess(long rawId);
		void onFailure(ContactSyncError error);
	}

	private enum ContactSyncError {
		APPLY_BATCH_ERROR, INCORRECT_RESULT_RECEIVED,
	}

	/**
	 * Pending tasks, filled by linkUser and unlinkUser and emptied by execute or clear.
	 */
	private List<ContactSyncTask> contactSyncTasks = new ArrayList<ContactSyncTask>();

	public ContactSyncExecutor() {
	}

	public void linkUser(DBNativeContact nativeContact, DBElvavoUser elvavoUser) {

		ContactSyncTask task = new LinkContactTask(nativeContact, elvavoUser);
		contactSyncTasks.add(task);
	}

	public void unlinkUser(String contactId, DBElvavoUser elvavoUser) {
		ContactSyncTask task = new UnlinkContactTask(contactId, elvavoUser);
		contactSyncTasks.add(task);
	}

	/**
	 * The ContactSyncExecuteTask constructor copies the tasks into its own section lists before
	 * clear runs, so emptying the queue right after submit does not affect the work already handed
	 * over.
	 */
	public void execute(Context context) {
		if (contactSyncExecutorService == null) {
			contactSyncExecutorService = Executors.newSingleThreadExecutor();
		}
		contactSyncExecutorService.submit(new ContactSyncExecuteTask(context, contactSyncTasks));

		clear();
	}
	public void clear() {
		contactSyncTasks.clear();
	}

	/**
	 * Runnable for one execute call; totalTask and finishedTask feed the progress logs and decide
	 * whether to pause before the next section.
	 */
	private class ContactSyncExecuteTask implements Runnable {

		private Context mContext;
		private List<List<ContactSyncTask>> mSectionTasks;

		private int totalTask = 0;
		private int finishedTask = 0;

		public ContactSyncExecuteTask(Context context, List<ContactSyncTask> tasks) {
			mContext = context;

			mSectionTasks = new ArrayList<List<ContactSyncTask>>();
			List<ContactSyncTask> sectionTaskItems = null;
			if (tasks != null) {
				totalTask = tasks.size();
				// A new section starts at indices 0, 5, 10 and so on, so 12 tasks give sections of
				// 5, 5 and 2. A null task list leaves mSectionTasks empty, and run then only logs.
				for(int i=0; i<totalTask; i++) {
					if (i % 5 == 0) {
						sectionTaskItems = new ArrayList<ContactSyncTask>();
						mSectionTasks.add(sectionTaskItems);
					}
					if (sectionTaskItems != null) {
						sectionTaskItems.add(tasks.get(i));
					}
				}
			}
		}

		@Override
		public void run() {

			long startTime = System.currentTimeMillis();
			Log.d(
				DEBUG_TAG,
				"execute begin"
			);
			if (mContext != null) {
				Log.d(
					DEBUG_TAG,
					"("+ finishedTask + "/" + totalTask +")"
				);

				// The account type becomes the first bound argument and is matched against DATA5
				// in the lookup below.
				String accountType = Authenticator.getAccountType(mContext);

				for (List<ContactSyncTask> tasks : mSectionTasks) {
					long startApplyBatchTime = System.currentTimeMillis();

					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					Hashtable<String, Integer> batchInsertIds = new Hashtable<String, Integer>();

					Cursor rawContactCursor = null;
					try {

						// Distinct, non-empty jids of the section's users become the values of the
						// IN list, so two users sharing a jid add only one placeholder.
						List<String> jids = new ArrayList<String>();
						for (ContactSyncTask contactSyncTask : tasks) {
							DBElvavoUser dbElvavoUser = contactSyncTask.getElvavoUser();
							if (dbElvavoUser != null) {
								String jid = dbElvavoUser.getJid();
								if (!TextUtils.isEmpty(jid) && !jids.contains(jid)) {
									jids.add(jid);
								}
							}
						}
						List<String> rawContactQueryArgList = new ArrayList<String>();
						rawContactQueryArgList.add(accountType);
						StringBuilder rawContactQueryBuilder = new StringBuilder();
						rawContactQueryBuilder.append(ContactsContract.Data.DATA5 + " = ? AND ");
						rawContactQueryBuilder.append(ContactsContract.Data.DATA1 + " IN (");
						for (int i=0; i<jids.size(); i++) {
							String jid = jids.get(i);
							if (i > 0) {
								rawContactQueryBuilder.append(",");
							}
							// jids are bound as arguments, not written into the selection
							rawContactQueryBuilder.append("?");
							rawContactQueryArgList.add(jid);
						}
						rawContactQueryBuilder.append(")");
						String rawContactQuery = rawContactQueryBuilder.toString();
						String[] rawContactQueryArgs = rawContactQueryArgList.toArray(new String[0]);

						Log.i(
							DEBUG_TAG,
							"Query existing RawIds, " +
							"(Now, we need to wait for response, the performance will depends on android system)"
						);
						// Reads the raw contact id, DATA1 and DATA4 of each matching data row. Any
						// exception is only logged and leaves the cursor null.
						rawContactCursor = mContext.getContentResolver()
							.query(
								ContactsContract.Data.CONTENT_URI,
								new String[] {
										ContactsContract.Data.RAW_CONTACT_ID,
										ContactsContract.Data.DATA1,
										ContactsContract.Data.DATA4
									},
								rawContactQuery,
								rawContactQueryArgs,
								null
							);
						Log.i(
							DEBUG_TAG,
							"Query RawIds is done"
						);
					} catch (Exception e) {
						Log.e(
							DEBUG_TAG,
							e.toString(),
							e
						);
					}

					// Stays null when the query failed. The section is then skipped without
					// building operations or calling any task callback, but its tasks still count
					// as finished.
					Hashtable<String, Long> knownRawIds = null;
					if ((rawContactCursor != null) && !rawContactCursor.isClosed()) {

						knownRawIds = new Hashtable<String, Long>();

						if (rawContactCursor.getCount() > 0) {
							if (rawContactCursor.moveToFirst()) {
								do {
									try {

										Long rawId = rawContactCursor.getLong(0);

										String jid = rawContactCursor.getString(1);

										String phoneNum = rawContactCursor.getString(2);
										// The key is the jid and phone joined by an underscore, so
										// jid a with phone 123 gives a_123. It must match the key
										// built from DBElvavoUser below and in LinkContactTask.
										// When several rows share a key, the first row read keeps
										// its raw id.
										String rawContactUniqueIdentifier = jid + "_" + phoneNum;

										if (!knownRawIds.containsKey(rawContactUniqueIdentifier)) {
											knownRawIds.put(rawContactUniqueIdentifier, rawId);
										}

									} catch (Exception e) {
										Log.e(
											DEBUG_TAG,
											e.toString(),
											e
										);
									}
								} while (rawContactCursor.moveToNext());
							}
						}
						rawContactCursor.close();
					}

					if (knownRawIds != null) {

						Log.i(
							DEBUG_TAG,
							"Found rawIds:" + knownRawIds.size()
						);
						for (ContactSyncTask contactSyncTask : tasks) {

							DBElvavoUser dbElvavoUser = contactSyncTask.getElvavoUser();
							if (dbElvavoUser != null) {

								String jid = dbElvavoUser.getJid();
								String phoneNum = dbElvavoUser.getPhone();
								String rawContactUniqueIdentifier = jid + "_" + phoneNum;

								// A task only gets a raw id when both its user's jid and phone
								// match a row; otherwise its mRawId stays -1.
								if (knownRawIds.containsKey(rawContactUniqueIdentifier)) {
									Long rawId = knownRawIds.get(rawContactUniqueIdentifier);
									contactSyncTask.setRawId(rawId);
								}
							}

							// All tasks of the section append to the same operations list and
							// share batchInsertIds, so an operation index recorded by one task
							// still points into this batch for the others. onApply runs right
							// after each build, before the batch is applied.
							contactSyncTask.buildOperation(mContext, operations, batchInsertIds);
							contactSyncTask.onApply();
						}

						ContentProviderResult[] results = null;
						try {
							Log.i(
								DEBUG_TAG,
								"Apply Batch, (Now, we need to wait for response, the performance will depends on android system)"
							);
							// The whole section's operations go in one call. On an exception
							// results stays null, and every task in the section is then failed
							// with APPLY_BATCH_ERROR.
							results = mContext.getContentResolver().
									applyBatch(ContactsContract.AUTHORITY, operations);

							Log.i(
								DEBUG_TAG,
								"Apply Batch is done"
							);
						} catch (Exception e) {
							Log.e(
								DEBUG_TAG,
								"Exception encountered while Apply Batch",
								e
							);
						}

						for (ContactSyncTask contactSyncTask : tasks) {

							if (results == null) {
								contactSyncTask.onFailure(ContactSyncError.APPLY_BATCH_ERROR);
							} else {
								int operationIndex = contactSyncTask.getOperationIndex();

								if (operationIndex < 0) {
									// no operation result to look up, treat it as success
									contactSyncTask.onSuccess(-1);
								} else {

									if (operationIndex < results.length) {
										// The last path segment of the result uri is parsed as the
										// new row id, so a uri ending in /42 passes 42 to
										// onSuccess. A missing uri or segment, or an index past
										// the end of the results, counts as
										// INCORRECT_RESULT_RECEIVED.
										Uri uri = results[operationIndex].uri;
										if (uri != null) {
											String lastPathSegment = uri.getLastPathSegment();
											if (lastPathSegment != null) {
												contactSyncTask.onSuccess(Long.parseLong(lastPathSegment));
											} else {
												contactSyncTask.onFailure(ContactSyncError.INCORRECT_RESULT_RECEIVED);
											}
										} else {
											contactSyncTask.onFailure(ContactSyncError.INCORRECT_RESULT_RECEIVED);
										}
									} else {
										contactSyncTask.onFailure(ContactSyncError.INCORRECT_RESULT_RECEIVED);
									}
								}
							}
						}

					} else {
						Log.d(DEBUG_TAG, "Query RawIds with getContentResolver failure.");
					}

					finishedTask += tasks.size();

					long applyBatchTimeSpent = System.currentTimeMillis() - startApplyBatchTime;
					Log.d(
						DEBUG_TAG,
						"("+ finishedTask + "/" + totalTask +")" +
						" (" + applyBatchTimeSpent + ")"
					);

					// No pause follows the last section.
					if (finishedTask < totalTask) {
						//to avoid it request ContentResolver too frequently.
						long coldDownTime = applyBatchTimeSpent;

						// The pause equals the time the section took, clamped to between 10 and
						// 300 seconds: 2 s gives 10 s, 40 s gives 40 s, and 400 s gives 300 s.
						if (coldDownTime > 300 * 1000) {
							//if it spent too much, we only wait for 5 minutes
							coldDownTime = 300 * 1000;
						} else if (coldDownTime < 10 * 1000) {
							//if it spent too less, we should wait for at least 10 seconds
							coldDownTime = 10 * 1000;
						}

						Log.d(DEBUG_TAG, "Avoid it request ContentResolver too frequently. Wait " + coldDownTime + " ms");
						try {
							// An interrupt is only logged, and the loop then carries on with the
							// next section.
							Thread.sleep(coldDownTime);
						} catch (Exception e) {
							Log.e(
								DEBUG_TAG,
								e.toString(),
								e
							);
						}
					}
				}
			}

			long endTime = System.currentTimeMillis();

			Log.d(
				DEBUG_TAG,
				"execute end" +
				" (" + (endTime - startTime) + ")"
			);
		}
	}

	/**
	 * Links a native contact to a user. mRawId holds a raw contact id already found by the section
	 * lookup, or -1 if none was found.
	 */
	private class LinkContactTask implements ContactSyncTask {

		private int mOperationIndex = -1;
		private long mRawId = -1;

		private DBNativeContact mNativeContact;
		private DBElvavoUser mElvavoUser;

		public LinkContactTask(DBNativeContact nativeContact, DBElvavoUser elvavoUser) {
			this.mNativeContact = nativeContact;
			this.mElvavoUser = elvavoUser;
		}

		@Override
		public DBElvavoUser getElvavoUser() {
			return mElvavoUser;
		}

		@Override
		public void setRawId(long rawId) {
			this.mRawId = rawId;
		}

		@Override
		public int getOperationIndex() {
			return mOperationIndex;
		}

		@Override
		public void buildOperation(Context context, ArrayList<ContentProviderOperation> batchOperation,
								   Hashtable<String, Integer> batchInsertIds) {
			// linkToElvavoUser receives the looked-up raw id and the shared batch. Its return
			// value is decoded below into mOperationIndex.
			int result = NativeContactHelper.linkToElvavoUser(
					context,
					mRawId,
					mNativeContact,
					mElvavoUser,
					batchOperation,
					batchInsertIds
			);

			// mElvavoUser must be non-null here, since it is dereferenced.
			String jid = mElvavoUser.getJid();
			String phoneNum = mElvavoUser.getPhone();
			String rawContactUniqueIdentifier = jid + "_" + phoneNum;

			// negative results are status codes, anything else is the operation index
			if (result == -1) {
				mOperationIndex = -1;
			} else if (result == -2) {
				// For -2 the index comes from an entry in the shared batchInsertIds under this
				// user's jid_phone key. Without such an entry there is no result to read.
				if (batchInsertIds.containsKey(rawContactUniqueIdentifier)) {
					mOperationIndex = batchInsertIds.get(rawContactUniqueIdentifier);
				} else {
					mOperationIndex = -1;
				}
			} else if (result == -3) {
				mOperationIndex = -1;
			} else {
				mOperationIndex = result;
			}
		}

		@Override
		public void onApply() {
		}

		@Override
		public void onSuccess(long rawId) {
			// A raw id found by the lookup takes precedence over the one parsed from the batch
			// result, so onSuccess(-1) still stores a real id when the lookup found one; otherwise
			// -1 is stored.
			long finalRawId = rawId;
			if (mRawId != -1) {
				finalRawId = mRawId;
			}
			mElvavoUser.setIntegrationRawId(finalRawId);
			Log.d(
				DEBUG_TAG,
				"Link contact[" + mNativeContact.getContactId() +
				"] to " + mElvavoUser.getJid() + " success." +
				" raw_id:" + finalRawId
			);
		}

		@Override
		public void onFailure(ContactSyncError error) {
			Log.d(
				DEBUG_TAG,
				"Link contact[" + mNativeContact.getContactId() +
						"] to " + mElvavoUser.getJid() + " failure." +
						" error:" + error
			);
		}
	}

	/**
	 * Removes a user's link: the local record is deleted in onApply, and the provider operations
	 * come from unlinkToElvavoUser. mOperationIndex never changes from -1, so an applied batch
	 * always reports onSuccess(-1).
	 */
	private class UnlinkContactTask implements ContactSyncTask {

		private int mOperationIndex = -1;
		private long mRawId = -1;

		private DBElvavoUser mElvavoUser;
		private String mContactId;

		public UnlinkContactTask(String contactId, DBElvavoUser elvavoUser) {
			this.mElvavoUser = elvavoUser;
			this.mContactId = contactId;
		}

		@Override
		public DBElvavoUser getElvavoUser() {
			return mElvavoUser;
		}

		@Override
		public void setRawId(long rawId) {
			this.mRawId = rawId;
		}

		@Override
		public int getOperationIndex() {
			return mOperationIndex;
		}

		@Override
		public void buildOperation(Context context,
								   ArrayList<ContentProviderOperation> batchOperation,
								   Hashtable<String, Integer> batchInsertIds) {
			// Neither context nor batchInsertIds is used, so this task never provides a result
			// index.
			NativeContactHelper.unlinkToElvavoUser(
				mElvavoUser, batchOperation
			);
		}

		/**
		 * The local link is deleted as soon as the operations are built, before applyBatch runs,
		 * so it is gone even if the batch later fails. mContactId must parse as a long, or
		 * Long.parseLong throws.
		 */
		@Override
		public void onApply() {
			//delete for local contact link
			DBElvavoUser.deleteByJidAndContactId(mElvavoUser.getJid(), Long.parseLong(mContactId));
		}

		@Override
		public void onSuccess(long rawId) {

			// The looked-up raw id takes precedence here too, but it is used only for the log
			// line.
			long finalRawId = rawId;
			if (mRawId != -1) {
				finalRawId = mRawId;
			}

			Log.d(
				DEBUG_TAG,
				"Unlink contact[" + mContactId + "] " +
				"to " + mElvavoUser.getJid() + " success. " +
				"raw_id:" + finalRawId
			);
		}

		@Override
		public void onFailure(ContactSyncError error) {
			Log.d(
				DEBUG_TAG,
				"Unlink contact[" + mContactId + "] " +
						"to " + mElvavoUser.getJid() + " failure. " +
						"error:" + error
			);
		}
	}
}
