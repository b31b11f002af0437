/*
 * Serializable chat message holding text, an image reference, a numeric type, the sending user and
 * a timestamp string, and acting as its own Comparator. The timestamp is normalised when it is
 * set, and compare relies on that normalised "date time" shape to split it into year, month, day,
 * hour, minute and second numbers. Because compare reads only its two arguments and no fields of
 * the instance it is called on, any Message, even an empty one, can serve as the comparator to
 * sort a list of messages in time order.
 */
package com.cyvelia.nemer.model;

import java.io.Serializable;
import java.util.Comparator;

public class Message implements Serializable, Comparator<Message> {

    private int id;
    private int type;
    private String message, image, chattingDate;
    private User user;

    public Message() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getChattingDate() {
        return chattingDate;
    }

    public void setChattingDate(String chattingDate) {
        // Turns an ISO-style stamp such as 2021-03-04T10:15:30 into 2021-03-04 10:15:30, the form
        // compare splits on the space; a null argument throws NullPointerException here.
        this.chattingDate = chattingDate.replace("T", " ");
        System.out.println(this.chattingDate);
    }

    @Override
    public int compare(Message o1, Message o2) {
        // Splits each stamp at the space into date and time, then the date on "-" and the time on
        // ":" after dropping dots; a stamp without a space or with too few parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String dateTime1[] = o1.getChattingDate().split(" "),
                date1[] = dateTime1[0].split("-"),
                time1[] = dateTime1[1].replace(".","").split(":");
        int year1 = Integer.valueOf(date1[0]), month1 = Integer.valueOf(date1[1]), day1 = Integer.valueOf(date1[2]),
                hour1 = Integer.valueOf(time1[0]), minute1 = Integer.valueOf(time1[1]), second1 = Integer.valueOf(time1[2]);

        String dateTime2[] = o2.getChattingDate().split(" "),
                date2[] = dateTime2[0].split("-"),
                time2[] = dateTime2[1].replace(".","").split(":");
        int year2 = Integer.valueOf(date2[0]), month2 = Integer.valueOf(date2[1]), day2 = Integer.valueOf(date2[2]),
                hour2 = Integer.valueOf(time2[0]), minute2 = Integer.valueOf(time2[1]), second2 = Integer.valueOf(time2[2]);

        /*
         * 1: 1 is after 2
         * -1: 1 is before 2
         * 0: at the same time*/
        if (year1 > year2)
            return 1;
        else if (year1 < year2)
            return -1;
        else if (year1 == year2)
            if (month1 > month2)
                return 1;
            else if (month1 < month2)
                return -1;
            else if (month1 == month2)
                if (day1 > day2)
                    return 1;
                else if (day1 < day2)
                    return -1;
                else if (day1 == day2)
                    if (hour1 > hour2)
                        return 1;
                    else if (hour1 < hour2)
                        return -1;
                    else if (hour1 == hour2)
                        if (minute1 > minute2)
                            return 1;
                        else if (minute1 < minute2)
                            return -1;
                        else if (minute1 == minute2)
                            if (second1 > second2)
                                return 1;
                            else if (second1 < second2)
                                return -1;

        // Reached only when all six numbers match; the first field that differs decides, so
        // 2021-03-04 10:15:30 against 2021-03-04 10:16:02 returns -1 at the minute step without
        // looking at seconds.
        return 0;
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", type=" + type +
                ", message='" + message + '\'' +
                ", image='" + image + '\'' +
                ", chattingDate='" + chattingDate + '\'' +
                ", user=" + user +
                '}';
    }
}
