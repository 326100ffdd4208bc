package com.fleet.data.model;

/**
 * One expense row: its type (fuel, maintenance, driversalary or other), amount, date as
 * "yyyy-MM-dd hh:mm:ss", a description and the month section it is listed under.
 */
public class Expense {

    private String type;
    private String amount;
    private String date;
    private String description;
    private ExpenseGroup group;

    public Expense(String type, String amount, String date, String description, ExpenseGroup group) {
        this.type = type;
        this.amount = amount;
        this.date = date;
        this.description = description;
        this.group = group;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getLabel() {
        return type + " : " + amount;
    }

    public String getDescription() {
        return description;
    }

    public int getSectionIndex() {
        return group.getIndex();
    }

    public String getSectionTitle() {
        return group.getTitle();
    }
}
