/*
 * Reads, writes and deletes SMS messages in the system SMS provider and merges them with two local
 * stores, wyslanedb and raportydb, which SystemTools reaches through static fields. Sending and
 * storing go through storeMessage, which either inserts into the provider's sent box or, when the
 * app cannot own the provider, writes only to the local stores. Thread lists and per-thread
 * histories are read from the provider and then merged by the raw millisecond date held in
 * dataczas2 with items from wyslanedb. Every list item passes through writeSMShistory or
 * getNameAndPhotoByNumber, which add the contact name and photo through a one-entry photo cache.
 */
package fenratra.bramka.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Extends SystemTools, so the Context methods used here (getContentResolver, getFilesDir) and the
 * kitkat flags, bs, sendSMS and the personal-data helpers all come from that base class.
 */
public class SMSHistory extends SystemTools {

	protected static final String LOG_TAG = "SMSHistory";
	/**
	 * Number of the last photo lookup; together with the next field it forms a one-entry cache for
	 * getContactPhotoByNumber.
	 */
	private String last_getContactPhotoByNumber_number = "";
	/**
	 * Result of the last photo lookup. It may be null, and a null result is cached like any other,
	 * so a number with no photo is not queried again until a different number is looked up.
	 */
	private Bitmap last_getContactPhotoByNumber_bitmap = null;
	
	/**
	 * When real is true the message is sent first and stored in the provider only if realwrite is
	 * also true. When real is false nothing is sent: the message is only recorded, either in the
	 * local stores or in the provider, depending on the KitKat checks below.
	 */
	public void storeMessage(SMSItem sms, boolean real, boolean realwrite) {
		//Sprawdzic czy zapis REAL jest ok - i czy ustawiamy MD!
		if (real == true) { //It is sendSMS command - write to outbox
			sendSMS(sms.getNumer(), sms.getOrgbody());
			if (realwrite == true) { //czy piszemy? dla MMS nie
				this.storeMessage(sms.getNumer(), sms.getOrgbody(), sms.getMd(), sms.getImage(), sms.getDataczas2());
			}
		} else { //it is only write zapiszSMS command or reply
			//for KitKat - we can get reply, but we need write it in own SQLITE db - because we are not primary app
			//Check KitKat and settings
			if (kitkat && bs.isDefaultSMS() == false && kitkat_swapsmsapp.contentEquals("n") && kitkat_selfdb.contentEquals("t")) {
				//Send to local db
				SystemTools.wyslanedb.add(sms.getNumer(), sms.getOrgbody(), sms.getDataczas(), Long.parseLong(sms.getDataczas2()));
				
				SystemTools.raportydb.add(sms.getNumer(), sms.getBody(), sms.getDataczas2(), sms.getMd());	
			} else {  //write it as simple sms
				this.storeMessage(sms.getNumer(), sms.getBody(), sms.getMd(), sms.getImage(), sms.getDataczas2());
			}
		}
	}
	
	/**
	 * Decodes the body, optionally saves an attached image and embeds a reference to it in the
	 * body, inserts the row into the provider's sent box and records a report entry under md.
	 */
	public void storeMessage(String mobNo, String msg, String md, Bitmap image, String date) {
		try {
			// If decoding fails, the catch leaves msg as it was passed in, so a body that is not
			// URL-encoded is still stored.
			msg = URLDecoder.decode(msg, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		//Write file to disk!!
		if (image != null) { // write to file
			// The image file key is an MD5 of the image's Base64 form joined with md, so the same
			// image sent under another md gets a different file name.
			String mdfile = md5(imageCamera.imageToBase64(image) + md);
			//write to disk - need MD5 key - id must be 32 chars all time!!!
			while (mdfile.length() != 32) {
				Log.i(LOG_TAG, "write file md to short: " + mdfile.length() + " " + mdfile);
				mdfile = md5(mdfile + md);
			}
			// Example: key K and body "hi" give "imsKimshi". The image name can then be recovered
			// from the body by the fixed-width marker.
			msg = "ims" + mdfile + "ims" + msg;
			try {
				Log.i(LOG_TAG, "write dir: " + getImagesSDDir(bs) + mdfile + ".jpg");
				imageCamera.saveImageToDirSD(image, mdfile + ".jpg");
			} catch (Exception e) {
				Log.i(LOG_TAG, "Błąd zapisu pliku: " + e.toString());
			}
		}
		
		Log.i(LOG_TAG, "storeMessage: "+mobNo+" tresc: "+msg+" md:"+md);
		try {
			ContentValues values = new ContentValues();
			values.put("address", mobNo);// phone number to send
			values.put("body", msg);// message to send
			
			// An empty date leaves the column out, so the provider fills in its own date.
			if (!"".equals(date)) {
				values.put("date", date);
			}
			
			Uri insertok = getContentResolver().insert(Uri.parse("content://sms/sent"), values);

			Log.i(LOG_TAG, "insertok: "+insertok.toString());
			// Reads back the date the provider actually stored for this number and body, so the
			// report entry carries the provider's timestamp and not the one passed in.
			String data = getLastSendDate(mobNo, msg);
			
			SystemTools.raportydb.add(mobNo, msg, data, md);	

		} catch (Exception e) {
			Log.e(LOG_TAG, "storeMessage");
			e.printStackTrace();
		}
	}
	
	//checking if message and md already exist
	public boolean isMessageMD(String md) {
		// Looks md up only in raportydb, so it finds messages recorded by either storeMessage
		// path, but never rows that exist only in the provider.
		Log.i(LOG_TAG, "isMessageMD: "+md);
		return SystemTools.raportydb.isMD(md);
	}
	
	/**
	 * The LIKE pattern "%"+numer matches any address ending in numer, and the body must match
	 * exactly. The first row's date is returned, or "" when there is no row or no cursor.
	 */
	public String getLastSendDate(String numer, String tresc) {
		Cursor cursor = getContentResolver().query(Uri.parse("content://sms"), new String[] { "date" },
				"address LIKE ? and body = ?", new String[] { "%" + numer, tresc }, null);
		String ret = "";
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				ret = cursor.getString(0);
			}
			if (cursor != null) cursor.close();
		}
		return ret;
	}
	
	/**
	 * Returns up to ilemax messages for a number from the whole provider, not split by thread,
	 * ordered by _id. An empty number gives an empty list.
	 */
	public ArrayList<SMSItem> getSmsHistory(String numer, boolean markread) {
		ArrayList<SMSItem> items = new ArrayList<SMSItem>();

		int ilemax = 20;
		try {
			if ((numer.contentEquals("")) || (numer == null)) return items;
			
			//the inbox may keep the number with a country code, so only the last 9 digits are compared
			if (numer.length() > 9) numer = numer.substring(numer.length()-9, numer.length());
			
			// The SMS provider appends the sort order to its SQL, so "_id limit 100" also caps the
			// query at 100 rows.
			String sortOrder = String.format("%s limit 100", "_id");
			Cursor cursor = getContentResolver().query(	Uri.parse("content://sms"), null, 
					"address LIKE ?", new String[] { "%"+numer }, sortOrder);
			
			Log.i(LOG_TAG, "getSmsHistory");
			if (cursor.moveToFirst()) {
				Log.i(LOG_TAG, "getSmsHistory2:" +cursor.getCount());
				int ile = 0;
				do {
					if (ile > ilemax) break;
					ile++;
					items.add(writeSMShistory(cursor, false, false, markread));
				} while (cursor.moveToNext());
				if (cursor != null) cursor.close();

				return items;
			} else {
				if (cursor != null) cursor.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getSmsHistory: " + e.toString());
		}
		return items;
	}
	
	/**
	 * Finds a thread id for a number, first from the provider and then from the local outbox. It
	 * returns "" when neither has one.
	 */
	public String getThreadIdFromNumber(String numer) {
		try { 
			Log.i(LOG_TAG, "getThreadIdFromNumber start: "+numer);
			if ((numer.contentEquals("")) || (numer == null)) return "";

			Log.i(LOG_TAG, "getThreadIdFromNumber searching... "+numer);
			//the inbox may keep the number with a country code, so only the last 9 digits are compared
			if (numer.length() > 9) numer = numer.substring(numer.length()-9, numer.length());
			
			Cursor cursor = getContentResolver().query(	Uri.parse("content://sms"), null, 
					"address LIKE ?", new String[] { "%"+numer }, null);
			
			Log.i(LOG_TAG, "getSmsHistory");
			if (cursor.moveToFirst()) {
				// Takes the thread of the first matching row, so all messages of that number are
				// assumed to share one thread.
				String ret = getCursorName(cursor, "thread_id");
				Log.i(LOG_TAG, "getThreadIdFromNumber found: "+ret);
				if (cursor != null) cursor.close();
				return ret;
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getThreadIdFromNumber: " + e.toString());
		}
		
		//last chance - database outbox... 
		ArrayList<SMSItem> items = SystemTools.wyslanedb.getSmsHistoryThreadsNumber(numer, false);
		if (items != null) {
			if (items.size() > 0) {
				//okay we have something - so take first
				SMSItem sms = items.get(0);
				if (sms != null) {
					if (sms.getThreadid() != null && !sms.getThreadid().contentEquals("")) {
						return sms.getThreadid();
					}
				}
			}
		}
		
		return "";
	}
	
	/**
	 * Reads thread_id before deleting, because once the row is gone the thread can no longer be
	 * found. Returns "" when no row has this id.
	 */
	public String delSMSidreturnThread(String id) {
		Cursor cursor = getContentResolver().query(	Uri.parse("content://sms"), null, 
				"_id = ?", new String[] { id }, null);
		String ret = "";
		
		if (cursor.moveToFirst()) {
			ret = getCursorName(cursor, "thread_id");
			
			delSMSid(id);
		}
		if (cursor != null) cursor.close();

		return ret;
	}

	/**
	 * Returns false for an empty id, when the provider deletes no row, or when the delete throws.
	 */
	public Boolean delSMSid(String id) {
		Boolean ret = true;
		try { 
			Log.i(LOG_TAG, "delSMSid start: "+id);
			if ((id.contentEquals("")) || (id == null)) return false;

			Log.i(LOG_TAG, "delSMSid searching... "+id);

			int result = 0;
			Uri smsUri = Uri.parse("content://sms");
			result = getContentResolver().delete(smsUri,
		          "_id=?",
		          new String[]{id});
			Log.i(LOG_TAG, "delSMSid delete: "+result);

			if (result == 0) {
				ret = false;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "delSMSid: " + e.toString());
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Clears a whole conversation from both the provider and the local outbox for number. With an
	 * empty thread id only the local outbox is cleared, and false is returned even though that
	 * clear may have run.
	 */
	public Boolean delSMSThread(String id, String number) {
		Boolean ret = true;
		try { 
			Log.i(LOG_TAG, "delSMSthread start: "+id+" number: "+number);
			if ((id.contentEquals("")) || (id == null)) { //then only delete in outbox
				SystemTools.wyslanedb.truncateNumber(number);
				return false;
			}

			Log.i(LOG_TAG, "delSMSthread searching... "+id);

			int result = 0;
			Uri smsUri = Uri.parse("content://sms");
			result = getContentResolver().delete(smsUri,
		          "thread_id=?",
		          new String[]{id});
			SystemTools.wyslanedb.truncateNumber(number);
			Log.i(LOG_TAG, "delSMSthread delete: "+result);

			if (result == 0) {
				ret = false;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "delSMSThread: " + e.toString());
		}
		return ret;
	}
	
	/**
	 * Returns the latest messages of one thread, oldest first, merged with the local outbox
	 * entries for number. When markread is true, the whole thread is marked read before it is read
	 * back.
	 */
	public ArrayList<SMSItem> getSmsHistoryThread(String threadid, boolean markread, String number) {
		Log.i(LOG_TAG, "getSmsHistoryThread: " + threadid + " start");
		ArrayList<SMSItem> items = new ArrayList<SMSItem>();
		
		try {
			if ((threadid == null) || (threadid.contentEquals(""))) {
				return items;
			} else {
			
				int ilemax = 20;
				
				if (markread) setReadedSMSThread(threadid);
				
				//only get count - the offset keeps the last ilemax messages
				Cursor cursor2 = getContentResolver().query(	Uri.parse("content://sms"), new String[] { "_id" },
						"thread_id = ?", new String[] { threadid }, null);
				// The offset skips all but the last ilemax rows when sorted by date. Example: 35
				// messages give "LIMIT 20 OFFSET 15", which returns messages 16 to 35.
				String limit = "LIMIT "+ilemax+" OFFSET "+(cursor2.getCount()-ilemax);
				
				Log.i(LOG_TAG, "getSmsHistoryThread: "+threadid+" count: "+cursor2.getCount()+" "+limit);
				if (cursor2 != null) cursor2.close();
				//end get count
				
				Cursor cursor = getContentResolver().query(	Uri.parse("content://sms"), null, 
						"thread_id = ?", new String[] { threadid }, "date "+limit);
				
				Log.i(LOG_TAG, "getSmsHistoryThread: "+threadid);
				if (cursor.moveToFirst()) {
					Log.i(LOG_TAG, "getSmsHistoryThread: "+threadid+" "+cursor.getCount());
					int ile = 0;
					do {
						if (ile > ilemax) break;
						ile++;
						items.add(writeSMShistory(cursor, false, false, markread));
					} while (cursor.moveToNext());
					if (cursor != null) cursor.close();
				} else {
					if (cursor != null) cursor.close();
					
					//If there are nothing in inbox - no problem - because we can send sms from App
					//--> some messages may not be in inbox
					items = mergeLocalOutbox(items, number);
					return items;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(LOG_TAG, "getSmsHistoryThread: "+threadid+" merge start");
		
		//There are messages - second part -  merge with outbox
		items = mergeLocalOutbox(items, number);
		
		Log.i(LOG_TAG, "getSmsHistoryThread: "+threadid+" end");
		return items;
	}
	
	/**
	 * Matches local outbox entries by the last 9 digits of number and merges them in ascending
	 * date order, which fits the oldest-first thread list.
	 */
	public ArrayList<SMSItem> mergeLocalOutbox(ArrayList<SMSItem> items, String number) {
		//get local outbox
		String s = number;
		if (number.length() > 9) s = number.substring(number.length()-9, number.length());
		
		ArrayList<SMSItem> localdbitems = SystemTools.wyslanedb.getSmsHistoryNumber(s);
		
		return mergeItems(items, localdbitems, false);
	}

	public int ileAllSMS() {
		// The count(_id) projection makes the provider return one row holding the total. Without a
		// cursor the count stays 0.
		int ile = 0;
		Cursor cursor2 = getContentResolver().query(
				Uri.parse("content://sms"),
				new String[] { "count(_id) as ile" },
				null, null, null);
		if (cursor2 != null && cursor2.moveToFirst()) {
			Log.i(LOG_TAG, "ileAllSMS size:" + cursor2.getInt(0));
			ile = cursor2.getInt(0);
			if (cursor2 != null) cursor2.close();
		} else {
			if (cursor2 != null) cursor2.close();
		}
		return ile;
	}
	
	public int ileAllSMSRead() {
		// Counts only rows with read=0, which is the unread total that zmienilaSieIloscSMS stores
		// under "ilesmsread".
		int ile = 0;
		Cursor cursor2 = getContentResolver().query(
				Uri.parse("content://sms"),
				new String[] { "count(_id) as ile" },
				"read=0", null, null);
		if (cursor2 != null && cursor2.moveToFirst()) {
			Log.i(LOG_TAG, "ileAllSMS size:" + cursor2.getInt(0));
			ile = cursor2.getInt(0);
			if (cursor2 != null) cursor2.close();
		} else {
			if (cursor2 != null) cursor2.close();
		}
		return ile;
	}

	/**
	 * Each call saves the current totals, so a change is reported once. Example: stored 50 and 2,
	 * now 51 and 3: both values are saved and true is returned, and the next call with no new
	 * messages returns false. The first total includes the local outbox count, so app-only sends
	 * also count as a change.
	 */
	public boolean zmienilaSieIloscSMS() { //read data, store and compare results
		int bylo = getPersonalDataInt("ilesms");
		int byloread = getPersonalDataInt("ilesmsread");
		int jest = ileAllSMS() + SystemTools.wyslanedb.count();
		int jestread = ileAllSMSRead();
		Log.i(LOG_TAG, "zmienilaSieIloscSMS bylo:"+bylo+" jest:"+jest+" byloread:"+byloread+" jestread:"+jestread);
		
		boolean ret = false;
		if (bylo != jest) {
			Log.i(LOG_TAG, "set ilesms:"+jest+"("+bylo+")");
			setPersonalDataInt("ilesms", jest);
			ret = true;
		}
		if (byloread != jestread) {
			Log.i(LOG_TAG, "set ilesmsread:"+jestread+"("+byloread+")");
			setPersonalDataInt("ilesmsread", jestread);
			ret = true;
		}
		return ret;
	}
	
	//
	// READ LIST OF SMS "THREADS".
	//

	public ArrayList<SMSItem> getConwersationHistory(boolean markread) {
		// Builds the thread list newest first: one preview per provider conversation (up to
		// ilemax), then threads known only from the local outbox are merged in, and names and
		// photos are resolved last.
		ArrayList<SMSItem> items = new ArrayList<SMSItem>();
		ArrayList<SMSItem> items_ret = new ArrayList<SMSItem>();

		int ilemax = 20; //max 20
		try {
			Cursor cursor = getContentResolver().query(	Uri.parse("content://sms/conversations/"), null, 
					"address not null and address <> ''", null, "date desc limit "+ilemax);
			Log.i(LOG_TAG, "getConwersationHistory");
			if (cursor.moveToFirst()) {
				Log.i(LOG_TAG, "getConwersationHistory size:" + cursor.getCount());
				int ile = 0;
				do {
					if (ile > ilemax) break;
					ile++;
					SMSItem item = getConversationItemPreview(cursor, markread);
					if (item != null) items.add(item);
				} while (cursor.moveToNext());
				if (cursor != null) cursor.close();
			} else {
				if (cursor != null) cursor.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getConwersationHistory: " + e.toString());
			e.printStackTrace();
		}
		
		//merge with outbox
		items = mergeLocalOutboxThread(items);
		
		//now read names
		for (int i = 0; i < items.size(); i++) {
			SMSItem sms = items.get(i);
			sms = getNameAndPhotoByNumber(sms);
			items_ret.add(sms);
		}
		
		return items_ret;
	}

	//get list of threads - in threads we can find also numbers to send SMS
	public ArrayList<SMSItem> mergeLocalOutboxThread(ArrayList<SMSItem> items) {
		//get local outbox
		boolean reverse = true;
		
		// With reverse true the local threads come back in the same newest-first order as the
		// provider list, which mergeItems below requires.
		ArrayList<SMSItem> localdbitems = SystemTools.wyslanedb.getSmsHistoryThreads(reverse);
		
		//mechanizm jest nastepujacy
		//dla tego samego numeru w obu listach zostaje tylko nowszy element,
		//starszy jest oznaczany jako "delete" i usuwany
		
		for (int i=0; i< items.size(); i++) {
			// Numbers match when they are equal or when the provider number's last 9 digits equal
			// the local number. Of each matching pair the newer item stays, and on equal dates the
			// provider item is the one dropped.
			for (int j=0; j< localdbitems.size(); j++) { 
				//check eq
				if ((items.get(i).getNumer().contentEquals(localdbitems.get(j).getNumer())) || 
					((items.get(i).getNumer().length() > 9) && 
					(items.get(i).getNumer().substring(items.get(i).getNumer().length()-9, items.get(i).getNumer().length()).contentEquals(localdbitems.get(j).getNumer()))) ) {
					
					if ((items.get(i).getDataczas2() != null) && (localdbitems.get(j).getDataczas2() != null)) {
						if (Long.parseLong(items.get(i).getDataczas2()) > Long.parseLong(localdbitems.get(j).getDataczas2())) {
							// Marking reuses the md field with the value "delete", so whatever md
							// the item held is overwritten before it is removed.
							localdbitems.get(j).setMd("delete");
						} else {
							items.get(i).setMd("delete");
						}
					}
				}
			}
		}
		// Removes from the end backwards, so removing an item does not shift the indexes still to
		// be checked.
		for (int j=localdbitems.size()-1; j >=0; j--) {
			if (localdbitems.get(j).getMd() != null)
				if (localdbitems.get(j).getMd().contentEquals("delete")) {
					localdbitems.remove(j);
				}
		}

		for (int j=items.size()-1; j >=0; j--) {
			if (items.get(j).getMd() != null)
				if (items.get(j).getMd().contentEquals("delete")) {
					items.remove(j);
				}
		}
		return this.mergeItems(items, localdbitems, true);
	}
	
	/**
	 * Two-pointer merge of two lists that are already sorted by dataczas2. With reverse false the
	 * smaller date comes first; with reverse true the larger date comes first. On equal dates the
	 * item from the first list comes first. When one list is empty the other list object itself is
	 * returned, not a new list.
	 */
	private ArrayList<SMSItem> mergeItems (ArrayList<SMSItem> items, ArrayList<SMSItem> items2, boolean reverse) {
		ArrayList<SMSItem> masterreturn;
		ArrayList<SMSItem> returnitems = new ArrayList<SMSItem>();
		
		int i = 0; int j = 0;
		int maxi	= items.size();
		int maxj 	= items2.size();
		
		if (maxi == 0) masterreturn = items2; 
		else if (maxj == 0) masterreturn = items; 
			 else {	//merge both lists by date
					while ((i < maxi) && (j < maxj)) {
						// An item with no date cannot be compared, so it is emitted at once, and
						// the first list's item is taken when both have no date.
						if ((items.get(i).getDataczas2() == null) || (items2.get(j).getDataczas2() == null)) {
							if (items.get(i).getDataczas2() == null) {
								//BEZPIECZNIEJ DODAC INBOX
								if (items.get(i) != null) returnitems.add(items.get(i));
								i++;
							} else {
								if (items2.get(j) != null) returnitems.add(items2.get(j));
								j++;
							}
						} else {
							// Example with reverse false: items [10, 30] and items2 [20] give 10,
							// 20, 30. With reverse true, items [30, 10] and items2 [20] give 30,
							// 20, 10.
							if (
								((Long.parseLong(items.get(i).getDataczas2()) > Long.parseLong(items2.get(j).getDataczas2())) && (reverse == false)) 
								|| ((Long.parseLong(items.get(i).getDataczas2()) < Long.parseLong(items2.get(j).getDataczas2())) && (reverse == true))
								) {
								if (items2.get(j) != null) returnitems.add(items2.get(j));
								j++;
							} else {
								if (items.get(i) != null) returnitems.add(items.get(i));
								i++;
							}
						}
					}
					// Once one list runs out, the rest of the other is appended as it stands,
					// because it is already in order.
					if (j >= maxj) {
						for (int k = i; k < items.size(); k++) {
							if (items.get(k) != null) returnitems.add(items.get(k));
						}
					}
					if (i >= maxi) {
						for (int k = j; k < items2.size(); k++) {
							if (items2.get(k) != null) returnitems.add(items2.get(k));
						}
					}
					masterreturn = returnitems;
				}
		return masterreturn;
	}
	
	/**
	 * Builds one thread's preview from a conversations row. It loads the thread's first listed
	 * message in full, sets the thread's message count and unread count, and then lets a newer
	 * local outbox message for the same number replace it.
	 */
	public SMSItem getConversationItemPreview(Cursor cur, boolean markread) {
		String msg_count 		= getCursorName(cur, "msg_count");

		SMSItem sms = null;
		Cursor cursor2 = getContentResolver().query(
				Uri.parse("content://sms/conversations/"+getCursorName(cur, "thread_id")),
				null, null, 
				null, null);

		Log.i(LOG_TAG,"getConversationItemPreview Thread id: " + getCursorName(cur, "thread_id") + " (" + cursor2.getCount() + ")");

		if (cursor2.moveToFirst()) {
			Cursor cursor3 = getContentResolver().query(
					Uri.parse("content://sms/"+getCursorName(cursor2, "_id")),
					null, null, 
					null, null);
			if (cursor3.moveToFirst()) {
				//use printSMSArray(cursor3); if want to see all details
				sms = writeSMShistory(cursor3, true, true, markread);
				sms.setCount(msg_count);
				
				//and num of unread SMS
				Cursor c = getContentResolver().query(Uri.parse("content://sms/inbox"), null, 
						"read = 0 and thread_id=" + getCursorName(cur, "thread_id"), null, null);
				sms.setUnreaded("" + c.getCount());
				if (c != null) c.close();
				
				if (cursor2 != null) cursor2.close();
			}
			if (cursor3 != null) cursor3.close();
		}
		if (cursor2 != null) cursor2.close();
		// a thread whose message could not be read has no number to look up: no preview
		if (sms == null) return null;
		
		//and check if exist newer
		//here also sometimes can be outbox needed! hypotetically possible - yes
		ArrayList<SMSItem> items = SystemTools.wyslanedb.getSmsHistoryNumber(sms.getNumer());
		
		if (items.size() > 0) {
			// Takes the last element of the local list as the number's latest local message.
			SMSItem smslocal = items.get(items.size()-1);
			
			// Example: provider date 1000 and local date 2000: the local item is used, but it
			// keeps the provider's thread id, name, image and photo so that the thread can still
			// be opened.
			if ((sms == null) || (Long.parseLong(smslocal.getDataczas2()) > Long.parseLong(sms.getDataczas2()))) {
				if (sms != null) { //przepisanie rzeczy z inboxa
					smslocal.setThreadid(sms.getThreadid());
					smslocal.setNazwa(sms.getNazwa());
					smslocal.setImage(sms.getImage());
					smslocal.setPhoto(sms.getPhoto());
				}
				sms = smslocal; //now take local
			}
			sms = getNameAndPhotoByNumber(sms);
		}
		
		return sms;
	}
	
	/**
	 * Returns "" when the column is missing or reading it throws, so callers can use contentEquals
	 * without a try block.
	 */
	public String getCursorName(Cursor cur, String name) { //return value
		String s = "";
		try {
			int idx = cur.getColumnIndex(name);
			s = cur.getString(idx);
		} catch (Exception e) {};
		return s;
	}

	/**
	 * Parses the column as epoch milliseconds and formats it with the "yyyy MMM dd HH:mm" pattern
	 * in the default locale. Returns "" on any failure.
	 */
	public String getCursorDate(Cursor cur, String name) { //return value
		String s = "";
		try { 
			int idx = cur.getColumnIndex(name);
			Date date = new Date(Long.parseLong(cur.getString(idx)));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd HH:mm", Locale.getDefault());
			s = sdf.format(date);
		
		} catch (Exception e) {	}
		return s;
	}
	
	/**
	 * Logs each column's value and name for the cursor's current row, for debugging.
	 */
	public static void printSMSArray(Cursor cur) {
		int max = cur.getColumnCount();
	
		for (int i = 0; i < max; i++) {
			Log.i(LOG_TAG, "writeSMShistory start i" + i + ": " + cur.getString(i)+"["+cur.getColumnName(i)+"]");
		}
	}
	
	/**
	 * Queries all phone contacts and logs the first row's columns, but always returns the number
	 * it was given.
	 */
	public String getContactName(String number) {
		Cursor managedCursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
			    new String[]{
		    		ContactsContract.CommonDataKinds.Phone._ID, 
	    			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
    				ContactsContract.CommonDataKinds.Phone.NUMBER
		    		},
		    	null,
		    	null, 
		    	ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		
		if (managedCursor.moveToFirst()) {
			printSMSArray(managedCursor);
		}
		if (managedCursor != null) {
			managedCursor.close();
		}
		return number;
	}
	
	public String getContactDisplayNameByNumber(String number) {
	    return getContactDisplayNameByNumberStatic(number, this);
	}
	
	/**
	 * Looks the number up through PhoneLookup and returns the first match's display name, or the
	 * number itself when no contact matches.
	 */
	public static String getContactDisplayNameByNumberStatic(String number, Context context) {
	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	            Uri.encode(number));
	    String name = number;
	    Cursor contactLookup = null;
	    try {
	        ContentResolver contentResolver = context.getContentResolver();
	        contactLookup = contentResolver.query(uri, new String[] {BaseColumns._ID,
	                ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

	        if (contactLookup != null && contactLookup.getCount() > 0) {
	            contactLookup.moveToNext();
	            name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
	        }
	    } finally {
	        if (contactLookup != null && !contactLookup.isClosed()) {
	            contactLookup.close();
	        }
	    }
	    return name;
	}
	
	/**
	 * Tries two ways: the contact's photo stream by contact id, then the PHOTO blob of the Data
	 * row with photo_id. It returns null when both give nothing.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long  id, long photo_id) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input != null) {
	        Bitmap photo = BitmapFactory.decodeStream(input);
	        try {
	        	input.close();
	        } catch (IOException e) {}
	        return photo;
        } else {
            Log.d(LOG_TAG, "loadContactPhoto first try failed to load photo: "+id);
        }

        byte[] photoBytes = null;
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
        Cursor c = cr.query(photoUri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
        try {
	        try {
	            if (c.moveToFirst()) photoBytes = c.getBlob(0);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        } 
        } finally {
            if (c != null) c.close();
        }

        if (photoBytes != null) {
            return BitmapFactory.decodeByteArray(photoBytes,0,photoBytes.length);
        } else {
            Log.d(LOG_TAG, "loadContactPhoto second try also failed");
        }
	    return null;
	}
	
	/**
	 * A lookup is skipped only when number equals the previous call's number. Alternating between
	 * two numbers always queries again.
	 */
	public Bitmap getContactPhotoByNumber(String number) {
		Bitmap photo = null;
		if (number.contentEquals(this.last_getContactPhotoByNumber_number)) {
			photo = this.last_getContactPhotoByNumber_bitmap;
		} else {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		    Cursor contactLookup = null;
		    try {
		        ContentResolver contentResolver = this.getContentResolver();
		        contactLookup = contentResolver.query(uri, new String[] {"_id"
		                , ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_ID}, null, null, null);
	
		        if (contactLookup != null && contactLookup.getCount() > 0) {
		            contactLookup.moveToNext();
	        		int idColumn = contactLookup.getColumnIndex("_id");
					long contactId = contactLookup.getInt(idColumn);
					try {
						photo = loadContactPhoto(contentResolver, contactId, contactLookup.getLong(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID)));
					} catch (Exception e) {}
					
		        }
		    } finally {
		        if (contactLookup != null) {
		        	contactLookup.close();
		        }
		    }
		    
		    this.last_getContactPhotoByNumber_bitmap = photo;
		    this.last_getContactPhotoByNumber_number = number;
		}
	    return photo;
	}
		
	/**
	 * The date is kept twice: formatted for display in the constructor, and raw in dataczas2,
	 * which the merges and comparisons parse as a long.
	 */
	public SMSItem writeSMShistory(Cursor cursor, boolean photo, boolean nazwa, boolean markread) {
		SMSItem sms = new SMSItem(this.getCursorName(cursor, "address"),
				this.getCursorName(cursor, "body"), this.getCursorDate(cursor, "date"));

		sms.setTyp(this.getCursorName(cursor, "type")); //type - "1" - inbox, "2" - sent!
		sms.setRead(this.getCursorName(cursor, "read"));  //read
		sms.setSmsid(this.getCursorName(cursor, "_id"));  //sms id
		sms.setDataczas2(this.getCursorName(cursor, "date"));  //sms date TIME!!!!!
		sms.findFoto(this.getFilesDir(), this.getBaseContext());
		
		// Only unread rows are updated, so a row that is already read causes no write when
		// markread is true.
		if (sms.getRead().contentEquals("0") && markread) { //unread - mark as read
			setReadedSMS(sms.getSmsid());
		}

		String numer = this.getCursorName(cursor, "address");
		sms.setNumer(numer);
		sms = getNameAndPhotoByNumber(sms);
		sms.setThreadid(this.getCursorName(cursor, "thread_id"));
		
		return sms;
	}
	
	/**
	 * A null or empty number gets a null photo and an empty name without any contact query.
	 */
	public SMSItem getNameAndPhotoByNumber(SMSItem sms) {
		//pobierz zdjecie
		String numer = sms.getNumer();
	
		if (numer != null && (numer.contentEquals("") == false)) {
			Bitmap bm = getContactPhotoByNumber(numer);
			sms.setPhoto(bm);
		}
		else sms.setPhoto(null);
		
		//pobierz nazwe
		if (numer != null && (numer.contentEquals("") == false)) {
			sms.setNazwa(this.getContactDisplayNameByNumber(numer));
		}
		else sms.setNazwa("");
		
		return sms;
	}
	
	/**
	 * Sets read on a single message, both through the id in the URI and through the _id selection.
	 * An empty id does nothing.
	 */
	private void setReadedSMS(String smsid) {
		if (!smsid.contentEquals("")) {
			Log.i(LOG_TAG,"mark readed: "+smsid);
			ContentValues values = new ContentValues();
			values.put("read", true);
			getContentResolver().update(Uri.parse("content://sms/"+smsid), values, "_id=?", new String[] { smsid });
		}
	}
	//marks all messages of a thread as read
	private void setReadedSMSThread(String threadid) {
		// Updates every provider row with this thread_id in one call. An empty id does nothing.
		if (!threadid.contentEquals("")) {
			Log.i(LOG_TAG,"mark readed threadid: "+threadid);
			
			ContentValues values = new ContentValues();
			values.put("read", true);
			getContentResolver().update(Uri.parse("content://sms"), values, "thread_id=?", new String[] { threadid });
		}
	}

}
