/*
 * A plain mutable holder for one question and its answer; both stay null until their setters run.
 */
package com.belvevex.network.entity.drawer;

/**
 * One FAQ item of the help XML: <message><question/><answer/></message>.
 */
public class HelpEntity {
    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
