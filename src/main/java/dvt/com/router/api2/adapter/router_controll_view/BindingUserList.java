package dvt.com.router.api2.adapter.router_controll_view;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BindingUserList {
    private String name;
    private String time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        // Input must match yyyy-MM-dd HH:mm:ss. Output is yyyy/MM/dd HH:mm, so seconds are always
        // dropped. On a ParseException the stored string is returned as it is.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        Date date;
        String simpleDate = time;
        try {
            date = simpleDateFormat.parse(time);
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ROOT);
            simpleDate = simpleDateFormat1.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return simpleDate;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
