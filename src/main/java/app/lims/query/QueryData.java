/*
 * Holds fourteen public lists of store records, one per record type, for callers to fill and read
 * back. The constructor gives every list an empty ArrayList. Most lists have a setter that swaps
 * in the caller's list object. Conditions, expressions and options instead have add methods that
 * append to the list already held. Getters hand back the held list itself rather than a copy.
 */
package app.lims.query;

import app.store.records.AccountRecord;
import app.store.records.ChannelRecord;
import app.store.records.EventRecord;
import app.store.records.GroupRecord;
import app.store.records.InvoiceRecord;
import app.store.records.MessageRecord;
import app.store.records.NoteRecord;
import app.store.records.OrderRecord;
import app.store.records.ProfileRecord;
import app.store.records.ReportRecord;
import app.store.records.SensorRecord;
import app.store.records.ShipmentRecord;
import app.store.records.TicketRecord;
import app.store.records.ThreadRecord;

import java.util.ArrayList;

public class QueryData {

    /**
     * Options, conditions and expressions have no setter in this class, so they can only grow
     * through their add methods or be changed through the returned list or the public field.
     */
    public ArrayList<InvoiceRecord> options;
    public ArrayList<OrderRecord> conditions;
    public ArrayList<SensorRecord> expressions;
    public ArrayList<ReportRecord> columns;
    public ArrayList<TicketRecord> sortOrders;
    public ArrayList<MessageRecord> groups;
    public ArrayList<ChannelRecord> tables;
    public ArrayList<EventRecord> entries;
    public ArrayList<ThreadRecord> indexes;
    public ArrayList<AccountRecord> labels;
    public ArrayList<GroupRecord> links;
    public ArrayList<ProfileRecord> layouts;
    public ArrayList<ShipmentRecord> rules;
    public ArrayList<NoteRecord> tags;

    /**
     * Starting every list empty means each getter returns a usable list until a setter is given
     * null.
     */
    public QueryData() {
        options = new ArrayList<>();
        conditions = new ArrayList<>();
        expressions = new ArrayList<>();
        columns = new ArrayList<>();
        sortOrders = new ArrayList<>();
        groups = new ArrayList<>();
        tables = new ArrayList<>();
        entries = new ArrayList<>();
        indexes = new ArrayList<>();
        labels = new ArrayList<>();
        links = new ArrayList<>();
        layouts = new ArrayList<>();
        rules = new ArrayList<>();
        tags = new ArrayList<>();
    }

    /**
     * Returns the stored list itself, so adding to or clearing the result changes this object's
     * entries.
     */
    public ArrayList<EventRecord> getEntries() {

        return entries;
    }

    public ArrayList<GroupRecord> getLinks() {

        return links;
    }

    /**
     * Keeps the caller's list object rather than copying it, so later edits the caller makes show
     * up through getLayouts, and the previous list is dropped.
     */
    public void setLayouts(ArrayList<ProfileRecord> arrayList) {
        layouts = arrayList;
    }

    public void setLabels(ArrayList<AccountRecord> arrayList) {
        labels = arrayList;
    }

    /**
     * Appends rather than replaces, so two calls with two records each leave four conditions; a
     * null argument makes addAll throw NullPointerException.
     */
    public void addConditions(ArrayList<OrderRecord> arrayList) {
        conditions.addAll(arrayList);
    }

    public void setTags(ArrayList<NoteRecord> arrayList) {
        tags = arrayList;
    }

    public void setSortOrders(ArrayList<TicketRecord> arrayList) {
        sortOrders = arrayList;
    }

    public void setRules(ArrayList<ShipmentRecord> arrayList) {
        rules = arrayList;
    }

    /**
     * Like addConditions, repeated calls pile up expressions in the list made by the constructor.
     */
    public void addExpressions(ArrayList<SensorRecord> arrayList) {
        expressions.addAll(arrayList);
    }

    public void setColumns(ArrayList<ReportRecord> arrayList) {
        columns = arrayList;
    }

    /**
     * Options accumulate across calls in the same way, so callers must clear the list themselves
     * before reloading it.
     */
    public void addOptions(ArrayList<InvoiceRecord> arrayList) {
        options.addAll(arrayList);
    }

    public void setGroups(ArrayList<MessageRecord> arrayList) {
        groups = arrayList;
    }

    public void setTables(ArrayList<ChannelRecord> arrayList) {
        tables = arrayList;
    }

    public void setIndexes(ArrayList<ThreadRecord> arrayList) {
        indexes = arrayList;
    }

    public void setEntries(ArrayList<EventRecord> arrayList) {
        entries = arrayList;
    }

    public void setLinks(ArrayList<GroupRecord> arrayList) {
        links = arrayList;
    }

    public ArrayList<ProfileRecord> getLayouts() {

        return layouts;
    }

    public ArrayList<AccountRecord> getLabels() {

        return labels;
    }

    public ArrayList<OrderRecord> getConditions() {
        return conditions;
    }

    public ArrayList<NoteRecord> getTags() {
        return tags;
    }

    public ArrayList<TicketRecord> getSortOrders() {
        return sortOrders;
    }

    public ArrayList<ShipmentRecord> getRules() {
        return rules;
    }

    public ArrayList<SensorRecord> getExpressions() {
        return expressions;
    }

    public ArrayList<ReportRecord> getColumns() {
        return columns;
    }

    public ArrayList<InvoiceRecord> getOptions() {
        return options;
    }

    public ArrayList<MessageRecord> getGroups() {
        return groups;
    }

    public ArrayList<ChannelRecord> getTables() {
        return tables;
    }

    public ArrayList<ThreadRecord> getIndexes() {
        return indexes;
    }

}
