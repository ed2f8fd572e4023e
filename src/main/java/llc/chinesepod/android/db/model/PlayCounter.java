package llc.chinesepod.android.db.model;

/**
 * One play of a lesson: no is the count (1 per row) and timeStamp the time of the play in ms.
 */
public class PlayCounter {
    private Long id;

    private Integer no;

    private Long timeStamp;

    private String v3_id;

    public Long getId() {
        return this.id;
    }

    public Integer getNo() {
        return this.no;
    }

    public Long getTimeStamp() {
        return this.timeStamp;
    }

    public String getV3_id() {
        return this.v3_id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNo(Integer no) {
        this.no = no;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setV3_id(String v3_id) {
        this.v3_id = v3_id;
    }

    public PlayCounter(Long id, Integer no, Long timeStamp, String v3_id) {
        this.id = id;
        this.no = no;
        this.timeStamp = timeStamp;
        this.v3_id = v3_id;
    }

    public PlayCounter() {
    }
}
