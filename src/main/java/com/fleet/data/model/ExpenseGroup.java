package com.fleet.data.model;

/**
 * A month section of the expense list: its position in the server's answer and its title.
 */
public class ExpenseGroup {

    private int index;
    private String title;

    public ExpenseGroup(int index, String title) {
        this.index = index;
        this.title = title;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }
}
