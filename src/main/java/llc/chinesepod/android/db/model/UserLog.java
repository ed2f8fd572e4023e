/*
 * A plain holder for one logged user event. All six fields are boxed, so any of them may be null:
 * the full constructor copies its arguments as given, and the empty one leaves every field null.
 */
package llc.chinesepod.android.db.model;

/**
 * One logged user event: type names it, content and remark carry its details, time is in ms.
 */
public class UserLog {
    /**
     * Stays null until setId or the full constructor gives it a value.
     */
    private Long id;

    private String sessionid;

    private String type;

    private String content;

    private String remark;

    private Long time;

    public Long getId() {
        return this.id;
    }

    public String getSessionid() {
        return this.sessionid;
    }

    public String getType() {
        return this.type;
    }

    public String getContent() {
        return this.content;
    }

    public String getRemark() {
        return this.remark;
    }

    public Long getTime() {
        return this.time;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    /**
     * Takes the arguments in field order and copies them without checks.
     */
    public UserLog(Long id, String sessionid, String type, String content, String remark, Long time) {
        this.id = id;
        this.sessionid = sessionid;
        this.type = type;
        this.content = content;
        this.remark = remark;
        this.time = time;
    }

    public UserLog() {
    }
}
