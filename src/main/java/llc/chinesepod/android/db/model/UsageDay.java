/*
 * Holds one usage record as a plain mutable object with an id, a day, a type, a value n and an
 * updatedAt value. Every field is a boxed type, so any of them can be null. It is filled either
 * through the five-argument constructor or through the empty constructor and the setters.
 */
package llc.chinesepod.android.db.model;

public class UsageDay {
    private Long id;

    private Integer day;

    private String type;

    private Long n;

    private Long updatedAt;

    public Integer getDay() {
        return this.day;
    }

    public Long getId() {
        return this.id;
    }

    public Long getN() {
        return this.n;
    }

    public String getType() {
        return type;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setN(Long n) {
        this.n = n;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public UsageDay(Long id, Integer day, String type, Long n, Long updatedAt) {
        this.id = id;
        this.day = day;
        this.type = type;
        this.n = n;
        this.updatedAt = updatedAt;
    }

    public UsageDay() {
    }
}
