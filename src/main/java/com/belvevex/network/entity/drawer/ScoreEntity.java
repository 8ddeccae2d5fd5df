package com.belvevex.network.entity.drawer;

/**
 * One row of the integrator's points history (role/getScoreHistory); Gson fills it from the
 * keys content, score and createTime.
 */
public class ScoreEntity {
    private String content; //what the points were given or spent for
    private int score; //points gained, negative when spent
    private String createTime;

    public String getContent() {
        return content;
    }

    public int getScore() {
        return score;
    }

    public String getCreateTime() {
        return createTime;
    }
}
