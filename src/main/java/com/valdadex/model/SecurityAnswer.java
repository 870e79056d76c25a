package com.valdadex.model;

/**
 * The answer given to one security question.
 */
public class SecurityAnswer {
    /**
     * questionId is fixed at construction; only the answer can change, through setAnswer.
     */
    private final String questionId;
    private String answer;

    public SecurityAnswer(String questionId, String answer) {
        this.questionId = questionId;
        this.answer = answer;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
