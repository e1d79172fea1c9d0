/*
 * Holds an announcement's fields as plain strings; toString prints them all.
 */
package com.quavitec.privacy.models.containers;

public class Announcement {
    public String announcementDate;
    public String announcementDescription;
    public String announcementFlag;
    public String announcementID;
    public String announcementImageLink;
    public String announcementTitle;
    public String announcementType;

    @Override
    public String toString() {
        // After the first field, fields are joined with no separator, e.g.
        // announcementID='7'announcementFlag='x', so the output can't be split back into fields
        // reliably.
        return "Announcement{announcementID='" + this.announcementID + '\'' + "announcementFlag='" + this.announcementFlag + '\'' + "announcementDate='" + this.announcementDate + '\'' + "announcementType='" + this.announcementType + '\'' + "announcementImageLink='" + this.announcementImageLink + '\'' + "announcementTitle='" + this.announcementTitle + '\'' + "announcementDescription='" + this.announcementDescription + '\'' + '}';
    }
}
