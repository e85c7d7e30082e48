/*
 * Holds one SMS message's fields as strings plus optional bitmaps, for list display. getNumerOK
 * normalises the phone number in place. dateFromTimestamp rewrites dataczas from the dataczas2
 * millisecond timestamp. findFoto detects an image marker at the start of the body, strips it and
 * decodes the referenced image through imageCamera. orgbody keeps the body as it was before that
 * stripping, so lookups keyed on the received text still match.
 */
package fenratra.bramka.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SMSItem {

 private String numer;
 private String nazwa;
 private String body;
 private String obrazek;
 private String dataczas;
 private String typ;
 private String status;
 private String count;
 private String read;
 private String smsid;
 private String threadid;
 private Bitmap photo;
 /**
  * Starts as an empty string, unlike the other String fields, which start as null.
  */
 private String unreaded = "";
 private String md;
 private String dataczas2;
 private Bitmap image;
 private String orgbody;

 public SMSItem(String numer_, String body_, String data_) {
  super();
  this.numer = numer_;
  this.body = body_;
  // orgbody starts equal to body; findFoto may later shorten body but leaves orgbody at the
  // unstripped text.
  this.orgbody = body_;
  this.dataczas = data_;
  // Defaults to the creation time in epoch milliseconds as a decimal string, until setDataczas2
  // replaces it.
  this.dataczas2 = ""+System.currentTimeMillis();
 }


 	/**
 	 * Removes spaces, parentheses and hyphens and keeps at most the last nine characters. For
 	 * example, "+48 (123) 456-789" becomes "+48123456789" and then "123456789". The result
 	 * replaces numer itself, so getNumer returns it afterwards.
 	 */
 	public String getNumerOK()
 	{
 		if(this.numer==null) return "";
 		this.numer = this.numer.replaceAll(" ", "");
 		this.numer = this.numer.replaceAll("\\(", "");
 		this.numer = this.numer.replaceAll("\\)", "");
 		this.numer = this.numer.replaceAll("\\-", "");
 		if(this.numer.length()>9) this.numer = this.numer.substring(this.numer.length()-9, this.numer.length());
 		return this.numer;
 	}


  /**
   * Formats dataczas2 as year, abbreviated month, day and 24-hour time in the default locale, and
   * also stores the result in dataczas.
   */
  public String dateFromTimestamp()
 	{
    	   // Throws NumberFormatException if dataczas2 is not a plain integer string.
    	   Date date =new Date(Long.parseLong(dataczas2));
    	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd HH:mm",Locale.getDefault());  
    	    String formatted = sdf.format(date);
    	    dataczas = formatted;
    	    return formatted;
 	}
  
  public void findFoto(File dir, Context con) {
    // Resets orgbody to the current body first, so a later setBody followed by findFoto records
    // the new text.
    this.orgbody = this.body;
    // Marker layout: "ims" at indexes 0 to 2, a 32-character key at 3 to 34, and "ims" at 35 to
    // 37, followed by the visible text. Bodies shorter than 38 characters are skipped. A
    // 50-character body with both markers keeps 12 characters. body must be non-null.
    if (this.body.length() >= 38 && this.body.substring(0, 3).equals("ims")
            && this.body.substring(35, 38).equals("ims")) {
        String filemd = this.body.substring(3, 35);
        this.body = this.body.substring(38, this.body.length());
        String file =  imageCamera.isImagePath(filemd);
        // Decoding runs only for a non-empty path; an empty path is logged with the key.
        if (!file.contentEquals("")) {
            try {
                // Decoded with 800 by 600 as the target size; on any exception image keeps its
                // previous value.
                image = imageCamera
                        .decodeSampledBitmapFromPath(file,
                                800, 600);
            } catch (Exception e) {

            }
        } else {
            Log.i("smslog", "smslog: nofile: "+filemd);
        }
    }
}

 
 public String getBody() {
  return body;
 }

 public void setBody(String body) {
  this.body = body;
 }

 public String getNumer() {
  return numer;
 }

 public void setNumer(String numer) {
  this.numer = numer;
 }

 public String getNazwa() {
  return nazwa;
 }

 public void setNazwa(String nazwa) {
  this.nazwa = nazwa;
 }

 public String getObrazek() {
  return obrazek;
 }

 public void setObrazek(String obrazek) {
  this.obrazek = obrazek;
 }

 public String getDataczas() {
  return dataczas;
 }

 public void setDataczas(String dataczas) {
  this.dataczas = dataczas;
 }

public String getTyp() {
	return typ;
}

public void setTyp(String typ) {
	this.typ = typ;
}

public String getStatus() {
	return status;
}

public void setStatus(String status) {
	this.status = status;
}

public String getCount() {
	return count;
}

public void setCount(String count) {
	this.count = count;
}

public String getRead() {
	return read;
}

public void setRead(String read) {
	this.read = read;
}

public String getSmsid() {
	return smsid;
}

public void setSmsid(String smsid) {
	this.smsid = smsid;
}

public String getThreadid() {
	return threadid;
}

public void setThreadid(String threadid) {
	this.threadid = threadid;
}

public Bitmap getPhoto() {
	return photo;
}

public void setPhoto(Bitmap photo) {
	this.photo = photo;
}

public String getUnreaded() {
	return unreaded;
}

public void setUnreaded(String unreaded) {
	this.unreaded = unreaded;
}


public String getMd() {
	return md;
}


public void setMd(String md) {
	this.md = md;
}


public String getDataczas2() {
	return dataczas2;
}


public void setDataczas2(String dataczas2) {
	this.dataczas2 = dataczas2;
}


public Bitmap getImage() {
	return image;
}


public void setImage(Bitmap image) {
	this.image = image;
}


public String getOrgbody() {
	return orgbody;
}


public void setOrgbody(String orgbody) {
	this.orgbody = orgbody;
}

}
