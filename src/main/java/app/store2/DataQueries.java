/*
 * Wraps greenDAO query builders for the app's local database; each method receives the DAO it
 * reads or writes, so the class keeps no state besides its log tag. Lookups return the first
 * matching row, a local id or -1, and list queries return null (in a few methods an empty list)
 * when their DAO is null. The update*Fields methods copy the fields the incoming entity has set
 * onto the stored row and then issue one update. filterDataSetIdsByValues and
 * findMatchingGroupInstances narrow a candidate list one filter entry at a time, choosing the
 * matching rule from the layout item's type, while searchDataSets runs a free-text search over one
 * layout's data sets, first through domain values and then through raw item values.
 */
package app.store2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.android.FieldTypeNames;
import app.entity.AppSettings;
import app.entity.Assignment;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Feature2;
import app.entity.IconSetting;
import app.entity.Inspection;
import app.entity.LayoutFilter;
import app.entity.Note;
import app.entity.Option;
import app.entity.Photo;
import app.entity.Picklist;
import app.entity.Profile;
import app.entity.Reference;
import app.entity.Setting;
import app.entity.Site;
import app.util.Logger;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.dao.ApplicationDao;
import com.welvavex.urbanforestry.dao.AttachmentDao;
import com.welvavex.urbanforestry.dao.DataSetDao;
import com.welvavex.urbanforestry.dao.DataSetItemDao;
import com.welvavex.urbanforestry.dao.DefaultValueDao;
import com.welvavex.urbanforestry.dao.DomainDao;
import com.welvavex.urbanforestry.dao.DomainValueDao;
import com.welvavex.urbanforestry.dao.FilterItemDao;
import com.welvavex.urbanforestry.dao.ImportTypeDao;
import com.welvavex.urbanforestry.dao.LayoutDao;
import com.welvavex.urbanforestry.dao.LayoutFilterDao;
import com.welvavex.urbanforestry.dao.LayoutItemDao;
import com.welvavex.urbanforestry.dao.MobileBasemapDao;
import com.welvavex.urbanforestry.dao.OrgUnitDao;
import com.welvavex.urbanforestry.dao.PrintLayoutDao;
import com.welvavex.urbanforestry.dao.PrintLayoutItemDao;
import com.welvavex.urbanforestry.dao.SectionDao;
import com.welvavex.urbanforestry.dao.TicketSequenceIssuedDao;
import com.welvavex.urbanforestry.dao.UserDao;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * No instance fields: every result depends only on the arguments, on static DatabaseManager
 * getters for sync statuses and the inventory layout id, and on FieldTypeNames for the excluded
 * type list.
 */
public class DataQueries {
   /**
    * Log tag passed to Log.e when an icon or image file cannot be deleted; it is assigned in the
    * static block at the end of the class.
    */
   public static final String TAG;

   /**
    * All attachments of one local data set; returns null rather than an empty list when dao is
    * null.
    */
   public List<Inspection> findAttachmentsByDataSetId(AttachmentDao dao, long dataSetId) {
      List results = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(AttachmentDao.Properties.DataSetId.eq(dataSetId));
         results = qb.list();
      }

      return results;
   }

   /**
    * Record id of the first print layout item matching both the item id and the print layout id,
    * or -1 when itemId is null or nothing matches; dao must be non-null once itemId is set.
    */
   public long findPrintLayoutItemId(PrintLayoutItemDao dao, String itemId, String printLayoutId) {
      long id = -1L;
      if(itemId != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(PrintLayoutItemDao.Properties.ItemId.eq(itemId), PrintLayoutItemDao.Properties.PrintLayoutId.eq(printLayoutId));
         List items = qb.list();
         if(items != null && !items.isEmpty()) {
            IconSetting item = (IconSetting)items.get(0);
            id = item.getRecordId();
         }
      }

      return id;
   }

   /**
    * Same as findAttachmentsByDataSetId, for several data sets at once through a single IN
    * condition.
    */
   public List<Inspection> findAttachmentsByDataSetIds(AttachmentDao dao, List<Long> dataSetIds) {
      List results = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(AttachmentDao.Properties.DataSetId.in(dataSetIds));
         results = qb.list();
      }

      return results;
   }

   /**
    * Merges a server copy into the stored basemap: each field is copied only when the server value
    * is non-null, so a missing server field never blanks local data; a server record carrying only
    * a new title changes just the title. The row is written back even when nothing changed.
    */
   public void updateBasemapFields(MobileBasemapDao mobileBasemapDao, Assignment localBasemap, Assignment serverBasemap) {
      String title = serverBasemap.getTitle();
      if(title != null) {
         localBasemap.setTitle(title);
      }

      String category = serverBasemap.getCategory();
      if(category != null) {
         localBasemap.setCategory(category);
      }

      String code = serverBasemap.getCode();
      if(code != null) {
         localBasemap.setCode(code);
      }

      String status = serverBasemap.getStatus();
      if(status != null) {
         localBasemap.setStatus(status);
      }

      String note = serverBasemap.getNote();
      if(note != null) {
         localBasemap.setNote(note);
      }

      Date startDate = serverBasemap.getStartDate();
      if(startDate != null) {
         localBasemap.setStartDate(startDate);
      }

      Date endDate = serverBasemap.getEndDate();
      if(endDate != null) {
         localBasemap.setEndDate(endDate);
      }

      mobileBasemapDao.update(localBasemap);
   }

   /**
    * First basemap with this id, or null; a null basemapId skips the query and the empty list
    * falls through to the null return.
    */
   public Assignment findBasemapById(MobileBasemapDao dao, String basemapId) {
      List results = new ArrayList();
      if(basemapId != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(MobileBasemapDao.Properties.BasemapId.eq(basemapId));
         results = qb.list();
      }

      if(results.size() > 0) {
         return (Assignment)results.get(0);
      } else {
         return null;
      }
   }

   /**
    * Writes every given item in one transaction; a null list does nothing.
    */
   public void updateDataSetItems(DataSetItemDao dao, ArrayList<DataSetItem> dataSetItems) {
      if(dataSetItems != null) {
         dao.updateInTx(dataSetItems);
      }

   }

   /**
    * Basemaps sorted by name, optionally limited to org units. With checkDateUpdate the ids are
    * spliced unquoted into a raw clause, e.g. ids 12 and 40 give "... in (12,40) and (...)", and
    * only rows whose LastUpdated is at or after LocalLastUpdated, or whose LocalLastUpdated is
    * null, are returned. Without it the ids go through a bound IN over the de-duplicated set. A
    * null or empty id list returns every basemap.
    */
   public List<Assignment> findBasemapsByOrgUnits(MobileBasemapDao mobileBasemapDao, List<String> basemapOrgUnitIds, boolean checkDateUpdate) {
      List results = new ArrayList();
      if(mobileBasemapDao != null) {
         QueryBuilder qb = mobileBasemapDao.queryBuilder();
         if(basemapOrgUnitIds != null && basemapOrgUnitIds.size() > 0) {
            Set orgUnitIdSet = new HashSet();
            // The comma-joined text feeds only the raw condition below; the set feeds the bound IN
            // in the other branch.
            String orgUnitIdString = "";
            for(String orgUnitId : basemapOrgUnitIds) {
               orgUnitIdSet.add(orgUnitId);
               if(orgUnitIdString.equals("")) {
                  orgUnitIdString = orgUnitId;
               } else {
                  orgUnitIdString = orgUnitIdString + "," + orgUnitId;
               }
            }

            if(checkDateUpdate) {
               WhereCondition.StringCondition cond = new WhereCondition.StringCondition(MobileBasemapDao.Properties.OrgUnitId.columnName + " in (" + orgUnitIdString + ") and (" + MobileBasemapDao.Properties.LastUpdated.columnName + " >= " + MobileBasemapDao.Properties.LocalLastUpdated.columnName + " or " + MobileBasemapDao.Properties.LocalLastUpdated.columnName + " is null)");
               qb.where(cond);
               qb.build();
            } else {
               qb.where(MobileBasemapDao.Properties.OrgUnitId.in(orgUnitIdSet));
            }
         }

         qb.orderAsc(MobileBasemapDao.Properties.BasemapName);
         results = qb.list();
      }

      return results;
   }

   /**
    * Copies the fields the incoming data set has set onto the stored one; a null dbDataSet makes
    * the call a no-op. UpdatedBy behaves differently: a null incoming value replaces the stored
    * one with an empty string instead of keeping it.
    */
   public void updateDataSetFields(DataSetDao dao, DataSet newDataSet, DataSet dbDataSet) {
      if(dbDataSet != null) {
         if(newDataSet.getName() != null) {
            dbDataSet.setName(newDataSet.getName());
         }

         String notes = newDataSet.getNotes();
         if(notes != null) {
            dbDataSet.setNotes(notes);
         }

         String updatedBy = newDataSet.getUpdatedBy();
         if(updatedBy != null) {
            dbDataSet.setUpdatedBy(updatedBy);
         } else {
            dbDataSet.setUpdatedBy("");
         }

         if(newDataSet.getModifiedDate() != null) {
            dbDataSet.setModifiedDate(newDataSet.getModifiedDate());
         }

         if(newDataSet.getCreatedBy() != null) {
            dbDataSet.setCreatedBy(newDataSet.getCreatedBy());
         }

         String type = newDataSet.getType();
         if(type != null) {
            dbDataSet.setType(type);
         }

         if(newDataSet.getVisible() != null) {
            dbDataSet.setVisible(newDataSet.getVisible());
         }

         if(newDataSet.getCreatedDate() != null) {
            dbDataSet.setCreatedDate(newDataSet.getCreatedDate());
         }

         String tag = newDataSet.getTag();
         if(tag != null) {
            dbDataSet.setTag(tag);
         }

         if(newDataSet.getSortOrder() != null) {
            dbDataSet.setSortOrder(newDataSet.getSortOrder());
         }

         if(newDataSet.getArchived() != null) {
            dbDataSet.setArchived(newDataSet.getArchived());
         }

         String internalRefId = newDataSet.getCode();
         if(internalRefId != null) {
            dbDataSet.setCode(internalRefId);
         }

         String complete = newDataSet.getOwner();
         if(complete != null) {
            dbDataSet.setOwner(complete);
         }

         if(newDataSet.getLocked() != null) {
            dbDataSet.setLocked(newDataSet.getLocked());
         }

         if(newDataSet.getEditable() != null) {
            dbDataSet.setEditable(newDataSet.getEditable());
         }

         dao.update(dbDataSet);
      }

   }

   /**
    * First data set with this unique id for the user, or null. filterDataSetIdsByValues resolves
    * every candidate id through this lookup.
    */
   public DataSet findDataSetByUniqueId(DataSetDao dataSetDao, String uniqueId, String userId) {
      DataSet result = null;
      List results;
      if(dataSetDao != null) {
         QueryBuilder qb = dataSetDao.queryBuilder();
         qb.where(DataSetDao.Properties.UniqueDataSetId.eq(uniqueId), DataSetDao.Properties.UserId.eq(userId));
         results = qb.list();
         if(results != null && results.size() > 0) {
            result = (DataSet)results.get(0);
         }
      }

      return result;
   }

   /**
    * Only timestamp and source are merged; each keeps its stored value when the incoming one is
    * null.
    */
   public void updateDefaultValueFields(DefaultValueDao defaultValueDao, Note updateValue, Note dbValue) {
      String timestamp = updateValue.getTimestamp();
      if(timestamp != null) {
         dbValue.setTimestamp(timestamp);
      }

      String source = updateValue.getSource();
      if(source != null) {
         dbValue.setSource(source);
      }

      defaultValueDao.update(dbValue);
   }

   /**
    * Data sets of one layout and user that are not marked deleted and whose sync status is one of
    * the three upload states. greenDAO ANDs the whereOr group with the where conditions, so a
    * deleted data set waiting for upload is still left out.
    */
   public List<DataSet> findDataSetsForSync(DataSetDao dataSetDao, String layoutId, String userId) {
      List results = null;
      if(dataSetDao != null) {
         QueryBuilder qb = dataSetDao.queryBuilder();
         qb.where(DataSetDao.Properties.LayoutId.eq(layoutId), DataSetDao.Properties.UserId.eq(userId), DataSetDao.Properties.DataSetStatus.notEq(DatabaseManager.getDataSetStatusDeleted()));
         qb.whereOr(DataSetDao.Properties.SyncStatus.eq(DatabaseManager.getSyncStatusToBeUploaded()), DataSetDao.Properties.SyncStatus.eq(DatabaseManager.getSyncStatusUploadCompleted()), DataSetDao.Properties.SyncStatus.eq(DatabaseManager.getSyncStatusUploadFailed()));
         results = qb.list();
      }

      return results;
   }

   /**
    * Merges a picklist: most fields are copied only when non-null, the default value is also held
    * back while doNotUpdateDefault is true, and the suffix is copied as is, so a null incoming
    * suffix clears the stored one.
    */
   public void updateDomainFields(DomainDao domainDao, Picklist newValue, Picklist dbValue, boolean doNotUpdateDefault) {
      String label = newValue.getLabel();
      if(label != null) {
         dbValue.setLabel(label);
      }

      String itemDisplay = newValue.getHint();
      if(itemDisplay != null) {
         dbValue.setHint(itemDisplay);
      }

      String masterDataSetId = newValue.getAlias();
      if(masterDataSetId != null) {
         dbValue.setAlias(masterDataSetId);
      }

      String childDataSetId = newValue.getOptions();
      if(childDataSetId != null) {
         dbValue.setOptions(childDataSetId);
      }

      String unique = newValue.getDefaultValue();
      if(unique != null && !doNotUpdateDefault) {
         dbValue.setDefaultValue(unique);
      }

      String isEnabled = newValue.getPrefix();
      if(isEnabled != null) {
         dbValue.setPrefix(isEnabled);
      }

      dbValue.setSuffix(newValue.getSuffix());
      if(newValue.getName() != null) {
         dbValue.setName(newValue.getName());
      }

      domainDao.update(dbValue);
   }

   /**
    * One item identified by data set, parent layout item, group instance and layout item. The two
    * numbers are inlined into the SQL text, while parentId and itemId are bound to the two ? marks
    * in that order, and String.valueOf turns a null id into the text "null". Returns null when dao
    * is null or nothing matches.
    */
   public DataSetItem findDataSetItem(DataSetItemDao dao, long datasetId, int groupInstance, String parentId, String itemId) {
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         String qryStr = DataSetItemDao.Properties.DataSetId.columnName + " = \'" + datasetId + "\' AND " + DataSetItemDao.Properties.ParentLayouItemtId.columnName + " = ? AND " + DataSetItemDao.Properties.GroupInstanceNumber.columnName + " = \'" + groupInstance + "\' AND " + DataSetItemDao.Properties.LayoutItemId.columnName + " = ?";
         WhereCondition.StringCondition condition = new WhereCondition.StringCondition(qryStr, String.valueOf(parentId), String.valueOf(itemId));
         qb.where(condition);
         List items = qb.list();
         if(items.size() > 0) {
            return (DataSetItem)items.get(0);
         }
      }

      return null;
   }

   /**
    * Copies name, kind and owner from the incoming import type when they are non-null, then
    * updates the stored row.
    */
   public void updateImportTypeFields(ImportTypeDao dao, Feature2 newValue, Feature2 dbValue, boolean updateOrgUnit) {
      String importTypeName = newValue.getName();
      if(importTypeName != null) {
         dbValue.setName(importTypeName);
      }

      String importTypeArchiveName = newValue.getKind();
      if(importTypeArchiveName != null) {
         dbValue.setKind(importTypeArchiveName);
      }

      String importTypeAppId = newValue.getOwner();
      if(importTypeAppId != null) {
         dbValue.setOwner(importTypeAppId);
      }

      dao.update(dbValue);
   }

   /**
    * Items under one parent layout item whose group instance lies between groupInstance and
    * groupInstance + 50; SQL BETWEEN includes both ends, so groupInstance 3 covers instances 3 to
    * 53.
    */
   public List<DataSetItem> findDataSetItemsInGroupRange(DataSetItemDao dao, long dataSetId, int groupInstance, String layoutGroupItemId) {
      List results = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.ParentLayouItemtId.eq(layoutGroupItemId), DataSetItemDao.Properties.GroupInstanceNumber.between(groupInstance, groupInstance + 50));
         results = qb.list();
      }

      return results;
   }

   /**
    * Merges a layout. ReadOnly and Active are copied unconditionally from the incoming flags, the
    * version is held back while doNotUpdateDetails is true, and every other text field is copied
    * only when non-null.
    */
   public void updateLayoutFields(LayoutDao dao, AppSettings newValue, AppSettings dbValue, boolean doNotUpdateDetails) {
      String layoutName = newValue.getName();
      if(layoutName != null) {
         dbValue.setName(layoutName);
      }

      String owner = newValue.getOwner();
      if(owner != null) {
         dbValue.setOwner(owner);
      }

      String layoutDescription = newValue.getRegion();
      if(layoutDescription != null) {
         dbValue.setRegion(layoutDescription);
      }

      String layoutMode = newValue.getUnits();
      if(layoutMode != null) {
         dbValue.setUnits(layoutMode);
      }

      String layoutCreator = newValue.getProjection();
      if(layoutCreator != null) {
         dbValue.setProjection(layoutCreator);
      }

      String layoutTimezone = newValue.getTimezone();
      if(layoutTimezone != null) {
         dbValue.setTimezone(layoutTimezone);
      }

      dbValue.setReadOnly(newValue.isReadOnly());
      String isActive = newValue.getMode();
      if(isActive != null) {
         dbValue.setMode(isActive);
      }

      dbValue.setActive(newValue.isActive());
      String siteId = newValue.getRawSettings();
      if(siteId != null) {
         dbValue.setRawSettings(siteId);
      }

      String layoutVersion = newValue.getVersion();
      if(layoutVersion != null && !doNotUpdateDetails) {
         dbValue.setVersion(layoutVersion);
      }

      String locale = newValue.getLocale();
      if(locale != null) {
         dbValue.setLocale(locale);
      }

      dao.update(dbValue);
   }

   /**
    * Case-insensitive exact match: the column is wrapped in upper() and the argument is
    * upper-cased, so "Oak" finds a stored "OAK". value must be non-null because toUpperCase is
    * called on it; returns the first match or null.
    */
   public DataSetItem findDataSetItemByValue(DataSetItemDao dataSetItemDao, String value) {
      DataSetItem item = null;
      if(dataSetItemDao != null) {
         QueryBuilder qb = dataSetItemDao.queryBuilder();
         String qryStr = "upper(" + DataSetItemDao.Properties.DataSetitemValue.columnName + ") = ?";
         WhereCondition.StringCondition condition = new WhereCondition.StringCondition(qryStr, value.toUpperCase());
         qb.where(condition);
         List results = qb.list();
         if(results != null && results.size() > 0) {
            item = (DataSetItem)results.get(0);
         }
      }

      return item;
   }

   /**
    * Copies kind, value, note and group from the incoming row when each is non-null, then updates
    * the stored row.
    */
   public void updateTicketSequenceFields(TicketSequenceIssuedDao dao, Option newValue, Option dbValue) {
      String kind = newValue.getKind();
      if(kind != null) {
         dbValue.setKind(kind);
      }

      String next = newValue.getValue();
      if(next != null) {
         dbValue.setValue(next);
      }

      String locked = newValue.getNote();
      if(locked != null) {
         dbValue.setNote(locked);
      }

      String usageReason = newValue.getGroup();
      if(usageReason != null) {
         dbValue.setGroup(usageReason);
      }

      dao.update(dbValue);
   }

   /**
    * Items of exactly one group instance under one parent layout item.
    */
   public List<DataSetItem> findDataSetItemsByGroup(DataSetItemDao dao, long dataSetId, int groupInstance, String groupElementLayoutItemId) {
      List results = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.ParentLayouItemtId.eq(groupElementLayoutItemId), DataSetItemDao.Properties.GroupInstanceNumber.eq(groupInstance));
         results = qb.list();
      }

      return results;
   }

   /**
    * Every item under one parent layout item, across all group instances.
    */
   public List<DataSetItem> findDataSetItemsByParent(DataSetItemDao itemDao, long dataSetId, String groupLayoutItemId) {
      List items = null;
      if(itemDao != null) {
         QueryBuilder qb = itemDao.queryBuilder();
         qb.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.ParentLayouItemtId.eq(groupLayoutItemId));
         items = qb.list();
      }

      return items;
   }

   /**
    * Every item of one data set; null when dao is null.
    */
   public List<DataSetItem> findDataSetItemsByDataSet(DataSetItemDao dao, long datasetId) {
      List items = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(DataSetItemDao.Properties.DataSetId.eq(datasetId));
         items = qb.list();
      }

      return items;
   }

   /**
    * Items of one data set for one layout item, across all group instances.
    */
   public List<DataSetItem> findDataSetItemsByLayoutItem(DataSetItemDao dataSetItemDao, long dataSetId, String layoutItemId) {
      List items = null;
      if(dataSetItemDao != null) {
         QueryBuilder qb = dataSetItemDao.queryBuilder();
         qb.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.LayoutItemId.eq(layoutItemId));
         items = qb.list();
      }

      return items;
   }

   /**
    * Treats the stored value as a comma-separated list and matches searchStr as a whole element:
    * for "7", the values "7", "7,9", "3,7,9" and "3,7" match but "17,9" does not. Characters % and
    * _ inside searchStr act as LIKE wildcards.
    */
   public List<DataSetItem> findDataSetItemsContainingValue(DataSetItemDao dao, String searchStr) {
      List items = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         Property valueProperty = DataSetItemDao.Properties.DataSetitemValue;
         qb.where(qb.or(valueProperty.eq(searchStr), valueProperty.like(searchStr + ",%"), valueProperty.like("%," + searchStr + ",%"), valueProperty.like("%," + searchStr)));
         items = qb.list();
      }

      return items;
   }

   /**
    * Items of several data sets through a single IN condition.
    */
   public List<DataSetItem> findDataSetItemsByDataSetIds(DataSetItemDao dataSetItemDao, List<Long> dataSetIds) {
      List items = null;
      if(dataSetItemDao != null) {
         QueryBuilder qb = dataSetItemDao.queryBuilder();
         qb.where(DataSetItemDao.Properties.DataSetId.in(dataSetIds));
         items = qb.list();
      }

      return items;
   }

   /**
    * The two where calls are ANDed, so only items that belong to one of the data sets and to one
    * of the layout items are returned.
    */
   public List<DataSetItem> findDataSetItemsByDataSetIdsAndLayoutItems(DataSetItemDao dao, List<Long> dataSetIds, List<String> layoutItemIds) {
      List items = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(DataSetItemDao.Properties.DataSetId.in(dataSetIds));
         qb.where(DataSetItemDao.Properties.LayoutItemId.in(layoutItemIds));
         items = qb.list();
      }

      return items;
   }

   /**
    * Data sets of every user that wait for upload or whose upload failed.
    */
   public List<DataSet> findSyncableDataSets(DataSetDao dataSetDao) {
      List results = new ArrayList();
      if(dataSetDao != null) {
         QueryBuilder qb = dataSetDao.queryBuilder();
         qb.whereOr(DataSetDao.Properties.SyncStatus.eq(DatabaseManager.getSyncStatusToBeUploaded()), DataSetDao.Properties.SyncStatus.eq(DatabaseManager.getSyncStatusUploadFailed()));
         results = qb.list();
      }

      return results;
   }

   /**
    * The user's data sets that wait for upload or failed to upload and whose editable-mode flag is
    * not true. Under SQL comparison rules a NULL flag fails the not-equal test, so such rows are
    * left out too.
    */
   public List<DataSet> findEditableDataSets(DataSetDao dataSetDao, String userId) {
      List results = new ArrayList();
      if(dataSetDao != null) {
         QueryBuilder qb = dataSetDao.queryBuilder();
         qb.where(DataSetDao.Properties.UserId.eq(userId), DataSetDao.Properties.IsInEditableMode.notEq(Boolean.TRUE));
         qb.whereOr(DataSetDao.Properties.SyncStatus.eq(DatabaseManager.getSyncStatusToBeUploaded()), DataSetDao.Properties.SyncStatus.eq(DatabaseManager.getSyncStatusUploadFailed()));
         results = qb.list();
      }

      return results;
   }

   /**
    * Items for one layout item in every data set except dataSetId.
    */
   public List<DataSetItem> findDataSetItemsByLayoutItemAndDataSet(DataSetItemDao dataSetItemDao, String itemId, long dataSetId) {
      List items = null;
      if(dataSetItemDao != null) {
         QueryBuilder qb = dataSetItemDao.queryBuilder();
         qb.where(DataSetItemDao.Properties.LayoutItemId.eq(itemId), DataSetItemDao.Properties.DataSetId.notEq(dataSetId));
         items = qb.list();
      }

      return items;
   }

   /**
    * Default values of one type for the user and the given layout items. Lists shorter than 900 go
    * through a bound IN over a de-duplicated set, and a null user, null list or empty list returns
    * the empty list. Lists of 900 or more are joined with commas, unquoted, into raw SQL text,
    * while type and userId stay bound.
    */
   public List<Note> findDefaultValues(DefaultValueDao defaultValueDao, String type, String userId, List<String> layoutItemIds) {
      List results = new ArrayList();
      if(defaultValueDao != null) {
         if(layoutItemIds == null || layoutItemIds.size() < 900) {
            QueryBuilder qb = defaultValueDao.queryBuilder();
            if(userId == null || layoutItemIds == null || layoutItemIds.size() == 0) {
               return results;
            }

            Set layoutItemIdSet = new HashSet(layoutItemIds);
            qb.where(DefaultValueDao.Properties.Type.eq(type), DefaultValueDao.Properties.LayoutItemId.in(layoutItemIdSet), DefaultValueDao.Properties.UserId.eq(userId));
            results = qb.list();
         } else {
            String query = " WHERE " + DefaultValueDao.Properties.Type.columnName + "=? AND " + DefaultValueDao.Properties.LayoutItemId.columnName + " IN (" + TextUtils.join(",", layoutItemIds) + ") AND " + DefaultValueDao.Properties.UserId.columnName + "=?";
            results = defaultValueDao.queryRaw(query, String.valueOf(type), String.valueOf(userId));
         }
      }

      return results;
   }

   /**
    * Enabled values of one domain whose parent id value equals idValue. DisplayOrder is cast to
    * int for sorting, so "10" comes after "9" rather than between "1" and "2"; ties fall back to
    * the display value.
    */
   public List<Attribute> findEnabledDomainValues(DomainValueDao domainValueDao, long localDomainId, String idValue) {
      List results = null;
      if(domainValueDao != null) {
         QueryBuilder qb = domainValueDao.queryBuilder();
         qb.where(DomainValueDao.Properties.DomainTypeId.eq(localDomainId), DomainValueDao.Properties.ParentIdValue.eq(idValue), DomainValueDao.Properties.IsEnabled.eq(Boolean.TRUE));
         qb.orderRaw("cast(" + DomainValueDao.Properties.DisplayOrder.columnName + " as int)");
         qb.orderAsc(DomainValueDao.Properties.DisplayValue);
         results = qb.list();
      }

      return results;
   }

   /**
    * Enabled filters with this local id inside the given layout.
    */
   public List<LayoutFilter> findEnabledLayoutFiltersById(LayoutFilterDao layoutFilterDao, long id, String layoutId) {
      List filters = null;
      if(layoutFilterDao != null) {
         QueryBuilder qb = layoutFilterDao.queryBuilder();
         qb.where(LayoutFilterDao.Properties.LayoutId.eq(layoutId), LayoutFilterDao.Properties.Id.eq(id), LayoutFilterDao.Properties.IsEnabled.eq(Boolean.TRUE));
         filters = qb.list();
      }

      return filters;
   }

   /**
    * Enabled filters of one layout, sorted by name.
    */
   public List<LayoutFilter> findEnabledLayoutFiltersByLayout(LayoutFilterDao layoutFilterDao, String layoutId) {
      List filters = null;
      if(layoutFilterDao != null) {
         QueryBuilder qb = layoutFilterDao.queryBuilder();
         qb.where(LayoutFilterDao.Properties.LayoutId.eq(layoutId), LayoutFilterDao.Properties.IsEnabled.eq(Boolean.TRUE));
         qb.orderAsc(LayoutFilterDao.Properties.Name);
         filters = qb.list();
      }

      return filters;
   }

   /**
    * Enabled print layouts of one layout, sorted by display name.
    */
   public List<Profile> findEnabledPrintLayouts(PrintLayoutDao printLayoutDao, String layoutId) {
      List printLayouts = null;
      if(printLayoutDao != null) {
         QueryBuilder qb = printLayoutDao.queryBuilder();
         qb.where(PrintLayoutDao.Properties.LayoutId.eq(layoutId), PrintLayoutDao.Properties.IsEnabled.eq(Boolean.TRUE));
         qb.orderAsc(PrintLayoutDao.Properties.DisplayName);
         printLayouts = qb.list();
      }

      return printLayouts;
   }

   /**
    * Enabled sections of a local layout id, in numeric display order.
    */
   public List<app.entity.Property> findEnabledSections(SectionDao sectionDao, long layoutId) {
      List sections = null;
      if(sectionDao != null) {
         QueryBuilder qb = sectionDao.queryBuilder();
         qb.where(SectionDao.Properties.LayoutId.eq(layoutId), SectionDao.Properties.IsEnabled.eq(Boolean.TRUE));
         qb.orderRaw("cast(" + SectionDao.Properties.DisplayOrder.columnName + " as int)");
         sections = qb.list();
      }

      return sections;
   }

   /**
    * Import types visible to the user, sorted by name. When child org units are given, the
    * accepted org unit ids are those plus "0" and "-1"; a non-empty selectedOrgUnitId further
    * restricts ApplicationId to that value. A null userId returns an empty list without querying.
    */
   public List<Feature2> findImportTypes(ImportTypeDao dao, String userId, String selectedOrgUnitId, List<String> childOrgUnitIds) {
      List imports = new ArrayList();
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         if(userId == null) {
            return imports;
         }

         if(childOrgUnitIds != null && childOrgUnitIds.size() != 0) {
            Set orgUnitIdList = new HashSet();
            orgUnitIdList.add("0");
            orgUnitIdList.add("-1");
            for(String orgUnitId : childOrgUnitIds) {
               orgUnitIdList.add(orgUnitId);
            }

            if(selectedOrgUnitId != null && !selectedOrgUnitId.equals("")) {
               qb.where(ImportTypeDao.Properties.UserId.eq(userId), ImportTypeDao.Properties.OrgUnitId.in(orgUnitIdList), ImportTypeDao.Properties.ApplicationId.eq(selectedOrgUnitId));
            } else {
               qb.where(ImportTypeDao.Properties.UserId.eq(userId), ImportTypeDao.Properties.OrgUnitId.in(orgUnitIdList));
            }
         } else if(selectedOrgUnitId != null && !selectedOrgUnitId.equals("")) {
            qb.where(ImportTypeDao.Properties.UserId.eq(userId), ImportTypeDao.Properties.ApplicationId.eq(selectedOrgUnitId));
         } else {
            qb.where(ImportTypeDao.Properties.UserId.eq(userId));
         }

         qb.orderAsc(ImportTypeDao.Properties.Name);
         imports = qb.list();
      }

      return imports;
   }

   /**
    * Inserts one item inside a transaction by wrapping it in a one-element array.
    */
   public void insertDataSetItem(DataSetItemDao dataSetItemDao, DataSetItem item) {
      dataSetItemDao.insertInTx(new DataSetItem[]{item});
   }

   /**
    * Layout items in every section of local layout page whose type is not in the list from
    * FieldTypeNames.getFieldTypes(). That list is pasted into NOT IN as is, so it must already be
    * SQL list text; the sections come from a subselect on the SECTION table with page inlined as a
    * number.
    */
   public List<AttributeDefinition> findLayoutItemsExcludingTypes(LayoutItemDao layoutItemDao, long page) {
      List items = null;
      if(layoutItemDao != null) {
         QueryBuilder qb = layoutItemDao.queryBuilder();
         String notInStr = LayoutItemDao.Properties.Type.columnName + " NOT IN (" + FieldTypeNames.getFieldTypes() + ")";
         String inStr = LayoutItemDao.Properties.SectionId.columnName + " IN (SELECT " + SectionDao.Properties.Id.columnName + " FROM SECTION WHERE " + SectionDao.Properties.LayoutId.columnName + " = " + page + ")";
         WhereCondition.StringCondition cond = new WhereCondition.StringCondition(notInStr + " AND " + inStr);
         qb.where(cond);
         items = qb.list();
      }

      return items;
   }

   /**
    * Deletes one item inside a transaction.
    */
   public void deleteDataSetItem(DataSetItemDao dao, DataSetItem item) {
      dao.deleteInTx(new DataSetItem[]{item});
   }

   /**
    * The user's inventory-layout data sets that came from the server. includeDateCondition adds a
    * sync status filter: only data sets waiting for upload, failed or incomplete are kept.
    */
   public List<DataSet> findTreeDataSets(DataSetDao dataSetDao, String userId, boolean includeDateCondition) {
      List dataSets = null;
      if(dataSetDao != null) {
         QueryBuilder qb = dataSetDao.queryBuilder();
         qb.where(DataSetDao.Properties.UserId.eq(userId), DataSetDao.Properties.LayoutId.eq(DatabaseManager.getInventoryLayoutId()), DataSetDao.Properties.IsTreeFromServer.eq(Boolean.TRUE));
         if(includeDateCondition) {
            qb.where(DataSetDao.Properties.SyncStatus.in(DatabaseManager.getSyncStatusToBeUploaded(), DatabaseManager.getSyncStatusUploadFailed(), DatabaseManager.getSyncStatusIncomplete()));
         }

         dataSets = qb.list();
      }

      return dataSets;
   }

   /**
    * Deletes the files of one domain's values that have an icon path, reading each file path from
    * getCode(). The rows stay in the table, so this has to run before deleteDomainValues for the
    * same domain or the paths are gone. A missing file is skipped and a failed delete is logged
    * without stopping the loop.
    */
   public void deleteDomainValueIconFiles(DomainValueDao dao, long localDomainId) {
      QueryBuilder qb = dao.queryBuilder();
      qb.where(DomainValueDao.Properties.DomainTypeId.eq(localDomainId), DomainValueDao.Properties.IconPath.isNotNull());
      List attributes = qb.list();
      Iterator iterator = attributes.iterator();

      while(iterator.hasNext()) {
         Attribute attr = (Attribute)iterator.next();
         File file = new File(attr.getCode());
         if(file.exists() && !file.delete()) {
            Log.e(TAG, "Failed to delete file at " + file.getAbsolutePath());
         }
      }

   }

   /**
    * Items of one section, in numeric display order, whose getDefaultValue equals dataSetName
    * ignoring case; the filter runs in Java after the whole section is loaded. Returns an empty
    * list, never null.
    */
   public List<AttributeDefinition> findLayoutItemsByName(LayoutItemDao dao, String dataSetName, long page) {
      List<AttributeDefinition> items = new ArrayList<>();
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(LayoutItemDao.Properties.SectionId.eq(page));
         qb.orderRaw("cast(" + LayoutItemDao.Properties.DisplayOrder.columnName + " as int)");
         List results = qb.list();
         Iterator iterator = results.iterator();

         while(iterator.hasNext()) {
            AttributeDefinition item = (AttributeDefinition)iterator.next();
            if(item.getDefaultValue().equalsIgnoreCase(dataSetName)) {
               items.add(item);
            }
         }
      }

      return items;
   }

   /**
    * Deletes every value row of one domain in a single transaction; files named by those rows are
    * left on disk, see deleteDomainValueIconFiles.
    */
   public void deleteDomainValues(DomainValueDao domainValueDao, long localDomainId) {
      QueryBuilder qb = domainValueDao.queryBuilder();
      qb.where(DomainValueDao.Properties.DomainTypeId.eq(localDomainId));
      domainValueDao.deleteInTx(qb.list());
   }

   /**
    * Items of one type in one section, in numeric display order.
    */
   public List<AttributeDefinition> findLayoutItemsByType(LayoutItemDao dao, String type, long page) {
      List items = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(LayoutItemDao.Properties.Type.eq(type), LayoutItemDao.Properties.SectionId.eq(page));
         qb.orderRaw("cast(" + LayoutItemDao.Properties.DisplayOrder.columnName + " as int)");
         items = qb.list();
      }

      return items;
   }

   /**
    * Same pattern as deleteDomainValueIconFiles for attachments: rows with an image path keep
    * their row and the file path comes from getCategory(). dataSetId arrives as text here, whereas
    * the other attachment queries take a long.
    */
   public void deleteAttachmentImageFiles(AttachmentDao dao, String dataSetId) {
      QueryBuilder qb = dao.queryBuilder();
      qb.where(AttachmentDao.Properties.DataSetId.eq(dataSetId), AttachmentDao.Properties.ImagePath.isNotNull());
      List attributes = qb.list();
      Iterator iterator = attributes.iterator();

      while(iterator.hasNext()) {
         Inspection attr = (Inspection)iterator.next();
         File file = new File(attr.getCategory());
         if(file.exists() && !file.delete()) {
            Log.e(TAG, "Failed to delete file at " + file.getAbsolutePath());
         }
      }

   }

   /**
    * Layout items bound to one domain type, in numeric display order.
    */
   public List<AttributeDefinition> findLayoutItemsByDomainType(LayoutItemDao dao, String domainTypeId) {
      List items = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(LayoutItemDao.Properties.DomainTypeId.eq(domainTypeId));
         qb.orderRaw("cast(" + LayoutItemDao.Properties.DisplayOrder.columnName + " as int)");
         items = qb.list();
      }

      return items;
   }

   /**
    * Attachments of one data set whose synced flag is false.
    */
   public List<Inspection> findUnsyncedAttachments(AttachmentDao dao, long dataSetId) {
      List results = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(AttachmentDao.Properties.IsAttachmentSynced.eq(Boolean.FALSE), AttachmentDao.Properties.DataSetId.eq(dataSetId));
         results = qb.list();
      }

      return results;
   }

   /**
    * The user's layouts sorted by name, or null when dao or userId is null.
    */
   public List<AppSettings> findLayoutsByUser(LayoutDao dao, String userId) {
      if(dao != null && userId != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(LayoutDao.Properties.UserId.eq(userId));
         qb.orderAsc(LayoutDao.Properties.Name);
         return qb.list();
      } else {
         return null;
      }
   }

   /**
    * Every data set of one layout for the user, whatever its sync or delete status.
    */
   public List<DataSet> findDataSetsByLayout(DataSetDao dataSetDao, String layoutId, String userId) {
      List results = null;
      if(dataSetDao != null) {
         QueryBuilder qb = dataSetDao.queryBuilder();
         qb.where(DataSetDao.Properties.LayoutId.eq(layoutId), DataSetDao.Properties.UserId.eq(userId));
         results = qb.list();
      }

      return results;
   }

   /**
    * Items of the highest group instance under one parent: the subquery picks MAX(group instance)
    * for this data set and parent, and the outer query keeps rows at that instance. If instances
    * 0, 1 and 4 exist, only the rows of instance 4 are returned. datasetId is bound once and also
    * inlined in the subquery, and groupItemId is bound twice, once for each ? that names the
    * parent.
    */
   public List<DataSetItem> findLatestDataSetItems(DataSetItemDao dao, long datasetId, String groupItemId) {
      List items = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         Property groupProperty = DataSetItemDao.Properties.GroupInstanceNumber;
         String qryStr = DataSetItemDao.Properties.DataSetId.columnName + " = ? AND " + DataSetItemDao.Properties.ParentLayouItemtId.columnName + " = ? AND " + groupProperty.columnName + " = (SELECT MAX(" + groupProperty.columnName + ") FROM " + dao.getTablename() + " WHERE " + DataSetItemDao.Properties.DataSetId.columnName + " = \'" + datasetId + "\' AND " + DataSetItemDao.Properties.ParentLayouItemtId.columnName + " = ?)";
         WhereCondition.StringCondition strCond = new WhereCondition.StringCondition(qryStr, String.valueOf(datasetId), String.valueOf(groupItemId), String.valueOf(groupItemId));
         qb.where(strCond);
         items = qb.list();
      }

      return items;
   }

   /**
    * Items of one data set limited to a list of layout items.
    */
   public List<DataSetItem> findDataSetItemsByLayoutItems(DataSetItemDao dao, long dataSetId, List<String> layoutItemIds) {
      List items = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.LayoutItemId.in(layoutItemIds));
         items = qb.list();
      }

      return items;
   }

   /**
    * First org unit with this id for the user, or null.
    */
   public Reference findOrgUnit(OrgUnitDao dao, String selectedOrgUnitId, String userId) {
      Reference result = null;
      List results;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(OrgUnitDao.Properties.OrgUnitId.eq(selectedOrgUnitId), OrgUnitDao.Properties.UserId.eq(userId));
         results = qb.list();
         if(results != null && results.size() > 0) {
            result = (Reference)results.get(0);
         }
      }

      return result;
   }

   /**
    * Every data set of the user across all layouts.
    */
   public List<DataSet> findDataSetsByUser(DataSetDao dataSetDao, String userId) {
      List results = null;
      if(dataSetDao != null) {
         QueryBuilder qb = dataSetDao.queryBuilder();
         qb.where(DataSetDao.Properties.UserId.eq(userId));
         results = qb.list();
      }

      return results;
   }

   /**
    * The user's org units sorted by name.
    */
   public List<Reference> findOrgUnitsByUser(OrgUnitDao dao, String userId) {
      List results = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(OrgUnitDao.Properties.UserId.eq(userId));
         qb.orderAsc(OrgUnitDao.Properties.Name);
         results = qb.list();
      }

      return results;
   }

   /**
    * The user's data sets that hold an item for itemId whose value equals value exactly. The join
    * links DataSetItem.DataSetId to the data set's primary key, and the where on the join applies
    * to the item side.
    */
   public List<DataSet> findDataSetsByItemValue(DataSetDao dao, String userId, String itemId, String value) {
      List results = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(DataSetDao.Properties.UserId.eq(userId));
         qb.join(DataSetItem.class, DataSetItemDao.Properties.DataSetId).where(DataSetItemDao.Properties.LayoutItemId.eq(itemId), DataSetItemDao.Properties.DataSetitemValue.eq(value));
         results = qb.list();
      }

      return results;
   }

   /**
    * Never returns null: a null DAO yields an empty list.
    */
   public List<Option> findTicketSequencesByUser(TicketSequenceIssuedDao ticketSequenceIssuedDao, String userId) {
      List results = null;
      if(ticketSequenceIssuedDao != null) {
         QueryBuilder qb = ticketSequenceIssuedDao.queryBuilder();
         qb.where(TicketSequenceIssuedDao.Properties.UserId.eq(userId));
         results = qb.list();
      }

      if(results == null) {
         results = new ArrayList();
      }

      return results;
   }

   /**
    * Narrows dataSetIds (unique ids) to those whose data set satisfies every entry of filterMap,
    * which maps a layout item id to the wanted value. Each entry walks currentIds, removes failing
    * ids from filteredDataSetIds, and then currentIds becomes a copy of what is left, so entries
    * combine with AND. An id whose data set is not found for the user is removed by any entry that
    * reaches a per-id loop. With a null DAO or a layout missing locally the input list comes back
    * unchanged.
    */
   public ArrayList<String> filterDataSetIdsByValues(DataSetDao dataSetDao, DataSetItemDao dataSetItemDao, LayoutDao layoutDao, SectionDao sectionDao, LayoutItemDao layoutItemDao, DomainDao domainDao, DomainValueDao domainValueDao, String layoutId, String userId, ArrayList<String> dataSetIds, HashMap<String, String> filterMap, Context context) {
      ArrayList<String> currentIds = dataSetIds;
      if(dataSetDao != null && dataSetItemDao != null && domainValueDao != null) {
         if(this.findLayoutId(layoutDao, layoutId, userId) == -1L) {
            Logger.log(1, "Filter", "Could not find layout \'" + layoutId + "\' in local db");
            return dataSetIds;
         }

         // Removals go to this copy while currentIds is being iterated, so the list in the
         // for-each loop is never modified during the loop.
         ArrayList<String> filteredDataSetIds = new ArrayList<>(dataSetIds);
         for(Map.Entry<String, String> entry : filterMap.entrySet()) {
            String itemId = entry.getKey();
            String itemValue = entry.getValue();
            QueryBuilder<AttributeDefinition> layoutItemQb = layoutItemDao.queryBuilder();
            layoutItemQb.where(LayoutItemDao.Properties.ItemId.eq(itemId));
            // An entry naming an unknown layout item is skipped and removes nothing.
            if(layoutItemQb.count() == 0L) {
               continue;
            }

            AttributeDefinition layoutItem = layoutItemQb.list().get(0);
            // Numeric, text and boolean types go to the final else, which compares values in Java;
            // the nested branches handle list, date, barcode and Bluetooth types. A type outside
            // all of these falls through every branch and leaves the list unchanged.
            if(!layoutItem.getType().equalsIgnoreCase("Integer") && !layoutItem.getType().equalsIgnoreCase("Decimal") && !layoutItem.getType().equalsIgnoreCase("Calculation") && !layoutItem.getType().equalsIgnoreCase("Text") && !layoutItem.getType().equalsIgnoreCase("LargeText") && !layoutItem.getType().equalsIgnoreCase("DomainComment") && !layoutItem.getType().equalsIgnoreCase("Boolean")) {
               if(!layoutItem.getType().equalsIgnoreCase("LookupList") && !layoutItem.getType().equalsIgnoreCase("MultiSelectList")) {
                  if(!layoutItem.getType().equalsIgnoreCase("Date") && !layoutItem.getType().equalsIgnoreCase("DateTime")) {
                     if(layoutItem.getType().equalsIgnoreCase("BarcodeScan")) {
                        // Barcode: a data set stays only if it has an item for this layout item
                        // holding exactly itemValue.
                        for(String uniqueId : currentIds) {
                           DataSet dataSet = this.findDataSetByUniqueId(dataSetDao, uniqueId, userId);
                           if(dataSet != null) {
                              QueryBuilder<DataSetItem> itemQb = dataSetItemDao.queryBuilder();
                              itemQb.where(DataSetItemDao.Properties.DataSetId.eq(dataSet.getId()), DataSetItemDao.Properties.DataSetitemValue.eq(itemValue), DataSetItemDao.Properties.LayoutItemId.eq(itemId));
                              if(itemQb.count() == 0L && filteredDataSetIds.contains(uniqueId)) {
                                 filteredDataSetIds.remove(uniqueId);
                              }
                           } else if(filteredDataSetIds.contains(uniqueId)) {
                              filteredDataSetIds.remove(uniqueId);
                           }
                        }
                     } else if(layoutItem.getType().equalsIgnoreCase("BluetoothDataReader")) {
                        // Bluetooth reader values use the same exact-value rule as barcodes.
                        for(String uniqueId : currentIds) {
                           DataSet dataSet = this.findDataSetByUniqueId(dataSetDao, uniqueId, userId);
                           if(dataSet != null) {
                              QueryBuilder<DataSetItem> itemQb = dataSetItemDao.queryBuilder();
                              itemQb.where(DataSetItemDao.Properties.DataSetId.eq(dataSet.getId()), DataSetItemDao.Properties.DataSetitemValue.eq(itemValue), DataSetItemDao.Properties.LayoutItemId.eq(itemId));
                              if(itemQb.count() == 0L && filteredDataSetIds.contains(uniqueId)) {
                                 filteredDataSetIds.remove(uniqueId);
                              }
                           } else if(filteredDataSetIds.contains(uniqueId)) {
                              filteredDataSetIds.remove(uniqueId);
                           }
                        }
                     }
                  } else {
                     // The filter value is "start[,end]"; relative keywords are resolved to formatted dates
                     String[] dateRange = itemValue.split(",");
                     // String.split drops trailing empty strings, so a value of "," yields an
                     // empty array and reaches the else branch further down, which keeps any data
                     // set having an item for this layout item; an empty value yields one empty
                     // part.
                     if(dateRange.length > 0) {
                        // The keywords are resolved again for each data set, so each pass reads
                        // the clock afresh.
                        for(String uniqueId : currentIds) {
                           DataSet dataSet = this.findDataSetByUniqueId(dataSetDao, uniqueId, userId);
                           String startValue = dateRange[0];
                           // The formatter is built from the app's datetime pattern resource and
                           // prints in UTC.
                           DateFormat sdf = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
                           sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                           // Starts from local midnight today (HOUR_OF_DAY, MINUTE, SECOND and
                           // MILLISECOND set to zero), which UTC formatting shifts by the device
                           // offset: in a UTC+2 zone today's start prints as 22:00 of the previous
                           // day.
                           Calendar startDate = Calendar.getInstance();
                           startDate.set(11, 0);
                           startDate.set(12, 0);
                           startDate.set(13, 0);
                           startDate.set(14, 0);
                           // An empty start or an unrecognised word is used as the literal lower
                           // bound; only the keywords below are replaced by a formatted date.
                           if(!startValue.equals("")) {
                              if(startValue.equalsIgnoreCase("Yesterday")) {
                                 // Field 7 is DAY_OF_WEEK; add on it moves whole days, so
                                 // Yesterday becomes midnight one day back.
                                 startDate.add(7, -1);
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("Today")) {
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("Tomorrow")) {
                                 startDate.add(7, 1);
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("FirstOfWeek")) {
                                 // Setting DAY_OF_WEEK to 1 (SUNDAY) picks the Sunday of the
                                 // current calendar week, and 7 (SATURDAY) below picks its
                                 // Saturday.
                                 startDate.set(7, 1);
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("EndOfWeek")) {
                                 startDate.set(7, 7);
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("LastWeek")) {
                                 // LastWeek and NextWeek move seven days from today rather than to
                                 // a week boundary.
                                 startDate.add(7, -7);
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("NextWeek")) {
                                 startDate.add(7, 7);
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("FirstOfMonth")) {
                                 // Field 5 is DAY_OF_MONTH; EndOfMonth below uses
                                 // getActualMaximum, which gives 28 to 31 as the month requires,
                                 // e.g. 29 in a leap-year February.
                                 startDate.set(5, 1);
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("EndOfMonth")) {
                                 startDate.set(5, startDate.getActualMaximum(5));
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("LastMonth")) {
                                 // Field 2 is MONTH; adding -1 keeps the day of month where
                                 // possible and clamps otherwise, so March 31 becomes the last day
                                 // of February.
                                 startDate.add(2, -1);
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("NextMonth")) {
                                 startDate.add(2, 1);
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("FirstOfYear")) {
                                 // Field 6 is DAY_OF_YEAR, so EndOfYear lands on day 365 or 366.
                                 startDate.set(6, 1);
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("EndOfYear")) {
                                 startDate.set(6, startDate.getActualMaximum(6));
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("LastYear")) {
                                 // Field 1 is YEAR; the date moves a full year with the day kept
                                 // where possible.
                                 startDate.add(1, -1);
                                 startValue = sdf.format(startDate.getTime());
                              } else if(startValue.equalsIgnoreCase("NextYear")) {
                                 startDate.add(1, 1);
                                 startValue = sdf.format(startDate.getTime());
                              }
                           }

                           String endValue;
                           if(dateRange.length > 1) {
                              endValue = dateRange[1];
                              // The end side starts at 23:59:59.999 local time, so an end keyword
                              // covers its whole day.
                              Calendar endDate = Calendar.getInstance();
                              endDate.set(11, 23);
                              endDate.set(12, 59);
                              endDate.set(13, 59);
                              endDate.set(14, 999);
                              if(!endValue.equals("")) {
                                 if(endValue.equalsIgnoreCase("Yesterday")) {
                                    endDate.add(7, -1);
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("Today")) {
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("Tomorrow")) {
                                    endDate.add(7, 1);
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("FirstOfWeek")) {
                                    endDate.set(7, 1);
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("EndOfWeek")) {
                                    endDate.set(7, 7);
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("LastWeek")) {
                                    endDate.add(7, -7);
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("NextWeek")) {
                                    endDate.add(7, 7);
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("FirstOfMonth")) {
                                    endDate.set(5, 1);
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("EndOfMonth")) {
                                    endDate.set(5, endDate.getActualMaximum(5));
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("LastMonth")) {
                                    endDate.add(2, -1);
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("NextMonth")) {
                                    endDate.add(2, 1);
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("FirstOfYear")) {
                                    endDate.set(6, 1);
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("EndOfYear")) {
                                    endDate.set(6, endDate.getActualMaximum(6));
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("LastYear")) {
                                    endDate.add(1, -1);
                                    endValue = sdf.format(endDate.getTime());
                                 } else if(endValue.equalsIgnoreCase("NextYear")) {
                                    endDate.add(1, 1);
                                    endValue = sdf.format(endDate.getTime());
                                 }
                              }
                           } else {
                              // With no second part the end stays empty and only a lower bound is
                              // applied below.
                              endValue = "";
                           }

                           if(dataSet != null) {
                              QueryBuilder<DataSetItem> itemQb = dataSetItemDao.queryBuilder();
                              // Two parts use BETWEEN, inclusive at both ends; a single part uses
                              // a strict greater-than, so a value equal to the start string is not
                              // counted. Both compare the stored value with the formatted strings.
                              if(dateRange.length > 1) {
                                 itemQb.where(DataSetItemDao.Properties.DataSetId.eq(dataSet.getId()), DataSetItemDao.Properties.DataSetitemValue.between(startValue, endValue), DataSetItemDao.Properties.LayoutItemId.eq(itemId));
                              } else {
                                 itemQb.where(DataSetItemDao.Properties.DataSetId.eq(dataSet.getId()), DataSetItemDao.Properties.DataSetitemValue.gt(startValue), DataSetItemDao.Properties.LayoutItemId.eq(itemId));
                              }

                              if(itemQb.count() == 0L && filteredDataSetIds.contains(uniqueId)) {
                                 filteredDataSetIds.remove(uniqueId);
                              }
                           } else if(filteredDataSetIds.contains(uniqueId)) {
                              filteredDataSetIds.remove(uniqueId);
                           }
                        }
                     } else {
                        // Reached only when split gave no parts: having any item for the layout
                        // item is enough to stay.
                        for(String uniqueId : currentIds) {
                           DataSet dataSet = this.findDataSetByUniqueId(dataSetDao, uniqueId, userId);
                           if(dataSet != null) {
                              QueryBuilder<DataSetItem> itemQb = dataSetItemDao.queryBuilder();
                              itemQb.where(DataSetItemDao.Properties.DataSetId.eq(dataSet.getId()), DataSetItemDao.Properties.LayoutItemId.eq(itemId));
                              if(itemQb.count() == 0L && filteredDataSetIds.contains(uniqueId)) {
                                 filteredDataSetIds.remove(uniqueId);
                              }
                           } else if(filteredDataSetIds.contains(uniqueId)) {
                              filteredDataSetIds.remove(uniqueId);
                           }
                        }
                     }
                  }
               } else if(itemValue != null && itemValue.equals("")) {
                  // Lookup or multi-select filter with an empty value: a data set stays only if
                  // one of its items for this layout item is empty or null; one with no such item
                  // at all is removed.
                  for(String uniqueId : currentIds) {
                     DataSet dataSet = this.findDataSetByUniqueId(dataSetDao, uniqueId, userId);
                     if(dataSet != null) {
                        QueryBuilder<DataSetItem> itemQb = dataSetItemDao.queryBuilder();
                        itemQb.where(DataSetItemDao.Properties.DataSetId.eq(dataSet.getId()), DataSetItemDao.Properties.LayoutItemId.eq(itemId));
                        boolean found = false;
                        // found stays false when the data set has no item for this layout item,
                        // which removes it below.
                        if(itemQb.count() > 0L) {
                           for(DataSetItem dataSetItem : itemQb.list()) {
                              String currentValue = dataSetItem.getValue();
                              if(itemValue.equals(currentValue) || currentValue == null && itemValue.equals("")) {
                                 found = true;
                                 break;
                              }
                           }
                        }

                        if(!found && filteredDataSetIds.contains(uniqueId)) {
                           filteredDataSetIds.remove(uniqueId);
                        }
                     } else if(filteredDataSetIds.contains(uniqueId)) {
                        filteredDataSetIds.remove(uniqueId);
                     }
                  }
               } else {
                  // Lookup with a value: the domain is found through the layout item's
                  // getIconName() used as domain type id, and display values equal to itemValue
                  // are mapped to their stored ids through getName(). When no domain or no display
                  // value matches, this entry removes nothing.
                  String domainTypeId = layoutItem.getIconName();
                  QueryBuilder<Picklist> domainQb = domainDao.queryBuilder();
                  domainQb.where(DomainDao.Properties.DomainTypeId.eq(domainTypeId));
                  if(domainQb.count() > 0L) {
                     // Only the first domain with this type id is used; the query has no user
                     // condition.
                     long localDomainId = domainQb.list().get(0).getId();
                     QueryBuilder<Attribute> domainValueQb = domainValueDao.queryBuilder();
                     if(itemValue == null) {
                        itemValue = "";
                     }

                     // Display values must equal itemValue exactly; a null filter value is looked
                     // up as empty.
                     domainValueQb.where(DomainValueDao.Properties.DomainTypeId.eq(localDomainId), DomainValueDao.Properties.DisplayValue.eq(itemValue));
                     if(domainValueQb.count() > 0L) {
                        WhereCondition valueCondition = null;
                        for(Attribute domainValue : domainValueQb.list()) {
                           QueryBuilder<DataSetItem> orQb = dataSetItemDao.queryBuilder();
                           String idValue = domainValue.getName();
                           if(layoutItem.getType().equalsIgnoreCase("MultiSelectList")) {
                              // Multi-select items hold several ids in one value, so the id is
                              // wrapped in % to match it anywhere; a single lookup's LIKE without
                              // wildcards compares the whole value.
                              idValue = "%" + idValue + "%";
                           }

                           // The OR chain grows by one id per domain value; orQb only serves to
                           // build the combined condition.
                           if(valueCondition != null) {
                              valueCondition = orQb.or(valueCondition, DataSetItemDao.Properties.DataSetitemValue.like(idValue));
                           } else {
                              valueCondition = DataSetItemDao.Properties.DataSetitemValue.like(idValue);
                           }
                        }

                        // A data set stays if one of its items for this layout item matches any of
                        // the OR-ed ids.
                        for(String uniqueId : currentIds) {
                           DataSet dataSet = this.findDataSetByUniqueId(dataSetDao, uniqueId, userId);
                           if(dataSet != null) {
                              QueryBuilder<DataSetItem> itemQb = dataSetItemDao.queryBuilder();
                              itemQb.where(DataSetItemDao.Properties.DataSetId.eq(dataSet.getId()), valueCondition, DataSetItemDao.Properties.LayoutItemId.eq(itemId));
                              if(itemQb.count() == 0L && filteredDataSetIds.contains(uniqueId)) {
                                 filteredDataSetIds.remove(uniqueId);
                              }
                           } else if(filteredDataSetIds.contains(uniqueId)) {
                              filteredDataSetIds.remove(uniqueId);
                           }
                        }
                     }
                  }
               }
            } else {
               // Numeric, text and boolean types: the data set's items for the layout item are
               // loaded and tested in Java; a data set without any such item is removed, even for
               // an empty filter value.
               for(String uniqueId : currentIds) {
                  DataSet dataSet = this.findDataSetByUniqueId(dataSetDao, uniqueId, userId);
                  if(dataSet != null) {
                     QueryBuilder<DataSetItem> itemQb = dataSetItemDao.queryBuilder();
                     itemQb.where(DataSetItemDao.Properties.DataSetId.eq(dataSet.getId()), DataSetItemDao.Properties.LayoutItemId.eq(itemId));
                     boolean found = false;
                     if(itemQb.count() > 0L) {
                        for(DataSetItem dataSetItem : itemQb.list()) {
                           String currentValue = dataSetItem.getValue();
                           // Null values count as empty, so an empty filter matches empty or null
                           // stored values through the equality test just below.
                           if(currentValue == null) {
                              currentValue = "";
                           }

                           if(itemValue == null) {
                              itemValue = "";
                           }

                           if(itemValue.equals(currentValue)) {
                              found = true;
                              break;
                           }

                           // Numeric types also match by parsed value, e.g. "5" against "5.0"; a
                           // value that does not parse simply fails this test.
                           if(layoutItem.getType().equalsIgnoreCase("Integer") || layoutItem.getType().equalsIgnoreCase("Decimal") || layoutItem.getType().equalsIgnoreCase("Calculation")) {
                              try {
                                 if(Double.parseDouble(currentValue) == Double.parseDouble(itemValue)) {
                                    found = true;
                                    break;
                                 }
                              } catch (NumberFormatException e) {
                                 // not a number, no match
                              }
                           } else if(layoutItem.getType().equalsIgnoreCase("Text") || layoutItem.getType().equalsIgnoreCase("LargeText") || layoutItem.getType().equalsIgnoreCase("DomainComment")) {
                              // Text types match a case-insensitive substring, e.g. filter "oak"
                              // matches "Red Oak".
                              if(itemValue.equals("") ? currentValue == null || currentValue.equals("") : currentValue != null && currentValue.toLowerCase().contains(itemValue.toLowerCase())) {
                                 found = true;
                                 break;
                              }
                           } else if(layoutItem.getType().equalsIgnoreCase("Boolean") && itemQb.count() > 0L) {
                              // Boolean: empty stored and filter values both count as "false" and
                              // case is ignored, so "TRUE" matches "true".
                              if(currentValue == null || currentValue.equals("")) {
                                 currentValue = Boolean.toString(false);
                              }

                              if(itemValue.equals("")) {
                                 itemValue = Boolean.toString(false);
                              }

                              if(currentValue.toLowerCase().equals(itemValue.toLowerCase())) {
                                 found = true;
                                 break;
                              }
                           }
                        }
                     }

                     if(!found && filteredDataSetIds.contains(uniqueId)) {
                        filteredDataSetIds.remove(uniqueId);
                     }
                  } else if(filteredDataSetIds.contains(uniqueId)) {
                     filteredDataSetIds.remove(uniqueId);
                  }
               }
            }

            // The next entry starts from the survivors of this one.
            currentIds = new ArrayList<>(filteredDataSetIds);
         }
      }

      return currentIds;
   }

   /**
    * Counts items under one parent and layout item whose value is FALSE in any letter case or is
    * null. dataSetId is inlined into the SQL, and the parent and layout item ids are bound in that
    * order.
    */
   public int countFalseDataSetItems(DataSetItemDao dataSetItemDao, long dataSetId, String parentLayoutItemId, String layoutItemId) {
      List items = null;
      if(dataSetItemDao != null) {
         QueryBuilder qb = dataSetItemDao.queryBuilder();
         String qryStr = DataSetItemDao.Properties.DataSetId.columnName + " = \'" + dataSetId + "\' AND " + DataSetItemDao.Properties.ParentLayouItemtId.columnName + " = ? AND " + DataSetItemDao.Properties.LayoutItemId.columnName + " = ? AND " + "(upper(" + DataSetItemDao.Properties.DataSetitemValue.columnName + ") = \'FALSE\' OR " + DataSetItemDao.Properties.DataSetitemValue.columnName + " is null)";
         WhereCondition.StringCondition condition = new WhereCondition.StringCondition(qryStr, String.valueOf(parentLayoutItemId), String.valueOf(layoutItemId));
         qb.where(condition);
         items = qb.list();
      }

      return items.size();
   }

   /**
    * Free-text search over the data sets of one layout and user. For each data set it first tries
    * the layout's domain-backed items: DomainComment items by case-insensitive substring of their
    * stored values, other items by domain values whose display text contains searchText and whose
    * id equals a stored value. Only when none of these match does it fall back to a LIKE search
    * over the remaining item values. Any exception is logged and the matches found so far are
    * returned.
    */
   public List<DataSet> searchDataSets(DataSetDao dataSetDao, DataSetItemDao dataSetItemDao, LayoutDao layoutDao, SectionDao sectionDao, LayoutItemDao layoutItemDao, DomainDao domainDao, DomainValueDao domainValueDao, String layoutId, String userId, String searchText) {
      List<DataSet> results = new ArrayList<>();
      if(dataSetDao != null && dataSetItemDao != null && domainValueDao != null) {
         try {
            // Local section ids of the layout, used to choose which layout items to examine.
            List layoutPageIds = new ArrayList();
            List domainItemIds = new ArrayList();
            long localLayoutId = this.findLayoutId(layoutDao, layoutId, userId);
            QueryBuilder<app.entity.Property> sectionQb = sectionDao.queryBuilder();
            if(localLayoutId == -1L) {
               Logger.log(1, "Search Filter", "Could not find layout \'" + layoutId + "\' in local db");
               return results;
            }

            sectionQb.where(SectionDao.Properties.LayoutId.eq(localLayoutId));
            for(app.entity.Property section : sectionQb.list()) {
               layoutPageIds.add(section.getRecordId());
            }

            QueryBuilder<DataSet> dataSetQb = dataSetDao.queryBuilder();
            dataSetQb.where(DataSetDao.Properties.LayoutId.eq(layoutId), DataSetDao.Properties.UserId.eq(userId));
            for(DataSet dataSet : dataSetQb.list()) {
               QueryBuilder<AttributeDefinition> qbLayoutItems = layoutItemDao.queryBuilder();
               // DomainTypeId greater than 0 limits this to items that use a domain; the same
               // query is run again for each data set.
               qbLayoutItems.where(LayoutItemDao.Properties.SectionId.in(layoutPageIds), LayoutItemDao.Properties.DomainTypeId.gt(0));
               boolean found = false;
               for(AttributeDefinition item : qbLayoutItems.list()) {
                  if(item.getType().equalsIgnoreCase("DomainComment")) {
                     QueryBuilder<DataSetItem> qbDomainComment = dataSetItemDao.queryBuilder();
                     // The layout item's getName() is used as the layout item id stored on data
                     // set items.
                     qbDomainComment.where(DataSetItemDao.Properties.DataSetId.eq(dataSet.getId()), DataSetItemDao.Properties.LayoutItemId.eq(item.getName()));
                     boolean matched = false;
                     if(qbDomainComment.count() > 0L) {
                        for(DataSetItem dataSetItem : qbDomainComment.list()) {
                           String itemValue = dataSetItem.getValue();
                           if(itemValue != null && itemValue.toLowerCase().contains(searchText.toLowerCase())) {
                              matched = true;
                              break;
                           }
                        }
                     }

                     if(matched) {
                        if(!results.contains(dataSet)) {
                           results.add(dataSet);
                        }

                        found = true;
                        break;
                     }
                  } else {
                     // A zero id from findDomainId ends the whole search early, returning only the
                     // data sets matched so far.
                     long localDomainId = this.findDomainId(domainDao, item.getIconName(), userId);
                     if(localDomainId == 0L) {
                        Logger.log(1, "Search Filter", "Could not find domain \'" + item.getIconName() + "\' in local db");
                        return results;
                     }

                     // Collected ids are excluded from the fallback search below, so it compares
                     // only values of items outside the domain-backed ones; the list keeps growing
                     // across data sets.
                     domainItemIds.add(item.getName());
                     QueryBuilder<Attribute> qbDomainValues = domainValueDao.queryBuilder();
                     qbDomainValues.where(DomainValueDao.Properties.DisplayValue.like("%" + searchText + "%"), DomainValueDao.Properties.DomainTypeId.eq(localDomainId));
                     if(qbDomainValues.count() > 0L) {
                        for(Attribute domainValue : qbDomainValues.list()) {
                           QueryBuilder<DataSetItem> qbDataSetItems = dataSetItemDao.queryBuilder();
                           qbDataSetItems.where(DataSetItemDao.Properties.DataSetId.eq(dataSet.getId()), DataSetItemDao.Properties.DataSetitemValue.eq(domainValue.getName()), DataSetItemDao.Properties.LayoutItemId.eq(item.getName()));
                           if(qbDataSetItems.count() > 0L) {
                              if(!results.contains(dataSet)) {
                                 results.add(dataSet);
                              }

                              found = true;
                              break;
                           }
                        }
                     }
                  }
               }

               // Fallback: any other item whose value contains searchText matches; % and _ typed
               // into searchText act as LIKE wildcards.
               if(!found) {
                  QueryBuilder<DataSetItem> qbDataSetItems = dataSetItemDao.queryBuilder();
                  qbDataSetItems.where(DataSetItemDao.Properties.DataSetId.eq(dataSet.getId()), DataSetItemDao.Properties.DataSetitemValue.like("%" + searchText + "%"), DataSetItemDao.Properties.LayoutItemId.notIn(domainItemIds));
                  if(qbDataSetItems.count() > 0L && !results.contains(dataSet)) {
                     results.add(dataSet);
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            Logger.log(1, "Search Filter", "Error running search filter with exception: " + e.getMessage());
         }
      }

      return results;
   }

   /**
    * Every user row, or null when dao is null; findUserList does the same.
    */
   public List<Setting> findAllUsers(UserDao dao) {
      return dao != null?dao.queryBuilder().list():null;
   }

   /**
    * With a null userId every domain is returned.
    */
   public List<Picklist> findDomainsByUser(DomainDao dao, String userId) {
      List results = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         if(userId != null) {
            qb.where(DomainDao.Properties.UserId.eq(userId));
         }

         results = qb.list();
      }

      return results;
   }

   /**
    * Local id of the user's application, or -1 when userId is null or none matches.
    */
   public long findApplicationId(ApplicationDao applicationDao, String applicationId, String userId) {
      long id = -1L;
      if(userId != null) {
         QueryBuilder qb = applicationDao.queryBuilder();
         qb.where(ApplicationDao.Properties.UserId.eq(userId), ApplicationDao.Properties.ApplicationId.eq(applicationId));
         List applications = qb.list();
         if(applications != null && !applications.isEmpty()) {
            Site application = (Site)applications.get(0);
            id = application.getId();
         }
      }

      return id;
   }

   /**
    * Domains of one org unit; the user condition is added only when userId is set, and the two
    * where calls are ANDed.
    */
   public List<Picklist> findDomainsByOrgUnit(DomainDao domainDao, String orgUnitId, String userId) {
      List results = null;
      if(domainDao != null) {
         QueryBuilder qb = domainDao.queryBuilder();
         if(userId != null) {
            qb.where(DomainDao.Properties.UserId.eq(userId));
         }

         qb.where(DomainDao.Properties.OrgUnitId.eq(orgUnitId));
         results = qb.list();
      }

      return results;
   }

   /**
    * Local id of the user's default value for one layout item and type, or -1 when userId is null
    * or none matches.
    */
   public long findDefaultValueId(DefaultValueDao dao, String type, String itemId, String userId) {
      long id = -1L;
      if(userId != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(DefaultValueDao.Properties.UserId.eq(userId), DefaultValueDao.Properties.LayoutItemId.eq(itemId), DefaultValueDao.Properties.Type.eq(type));
         List defaultValues = qb.list();
         if(defaultValues != null && !defaultValues.isEmpty()) {
            Note itemDefaultValue = (Note)defaultValues.get(0);
            id = itemDefaultValue.getId();
         }
      }

      return id;
   }

   /**
    * Enabled values of one domain whose IdValue equals idValue, in numeric display order and then
    * by display value.
    */
   public List<Attribute> findDomainValuesByIdValue(DomainValueDao domainValueDao, long domainTypeId, String idValue) {
      List results = null;
      if(domainValueDao != null) {
         QueryBuilder qb = domainValueDao.queryBuilder();
         qb.where(DomainValueDao.Properties.DomainTypeId.eq(domainTypeId), DomainValueDao.Properties.IdValue.eq(idValue), DomainValueDao.Properties.IsEnabled.eq(Boolean.TRUE));
         qb.orderRaw("cast(" + DomainValueDao.Properties.DisplayOrder.columnName + " as int)");
         qb.orderAsc(DomainValueDao.Properties.DisplayValue);
         results = qb.list();
      }

      return results;
   }

   /**
    * Local id of the user's domain with this domain type id, or -1 when userId is null or none
    * matches.
    */
   public long findDomainId(DomainDao domainDao, String itemDomainTypeId, String userId) {
      long id = -1L;
      if(userId != null) {
         QueryBuilder qb = domainDao.queryBuilder();
         qb.where(DomainDao.Properties.UserId.eq(userId), DomainDao.Properties.DomainTypeId.eq(itemDomainTypeId));
         List domains = qb.list();
         if(domains != null && !domains.isEmpty()) {
            Picklist domain = (Picklist)domains.get(0);
            id = domain.getId();
         }
      }

      return id;
   }

   /**
    * Values of one domain; disabled ones are included only when includeDisabled is true. Ordering
    * matches findEnabledDomainValues.
    */
   public List<Attribute> findDomainValues(DomainValueDao domainValueDao, long localDomainId, boolean includeDisabled) {
      List results = null;
      if(domainValueDao != null) {
         QueryBuilder qb = domainValueDao.queryBuilder();
         if(includeDisabled) {
            qb.where(DomainValueDao.Properties.DomainTypeId.eq(localDomainId));
         } else {
            qb.where(DomainValueDao.Properties.DomainTypeId.eq(localDomainId), DomainValueDao.Properties.IsEnabled.eq(Boolean.TRUE));
         }

         qb.orderRaw("cast(" + DomainValueDao.Properties.DisplayOrder.columnName + " as int)");
         qb.orderAsc(DomainValueDao.Properties.DisplayValue);
         results = qb.list();
      }

      return results;
   }

   /**
    * Local id of the filter item for this layout item within this filter, or -1.
    */
   public long findFilterItemId(FilterItemDao filterItemDao, String layoutItemId, String layoutFilterId) {
      long id = -1L;
      if(layoutItemId != null) {
         QueryBuilder qb = filterItemDao.queryBuilder();
         qb.where(FilterItemDao.Properties.ItemId.eq(layoutItemId), FilterItemDao.Properties.LayoutFilterId.eq(layoutFilterId));
         List items = qb.list();
         if(items != null && !items.isEmpty()) {
            Photo item = (Photo)items.get(0);
            id = item.getId();
         }
      }

      return id;
   }

   /**
    * Enabled layouts of the user, optionally narrowed by site (ApplicationId) and by org unit.
    * When org units are given, "0" and "-1" are accepted alongside them. A null userId adds no
    * condition at all, so every layout, enabled or not, is returned.
    */
   public List<AppSettings> findLayouts(LayoutDao dao, String userId, String siteId, List<String> orgUnitIdList) {
      Boolean enabled = Boolean.TRUE;
      List results = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         if(userId != null) {
            if(orgUnitIdList != null && orgUnitIdList.size() != 0) {
               ArrayList orgUnitIds = new ArrayList();
               orgUnitIds.add("0");
               orgUnitIds.add("-1");
               Iterator iterator = orgUnitIdList.iterator();

               while(iterator.hasNext()) {
                  String org = (String)iterator.next();
                  orgUnitIds.add(org);
               }

               if(siteId != null && !siteId.equals("")) {
                  qb.where(LayoutDao.Properties.UserId.eq(userId), LayoutDao.Properties.IsEnabled.eq(enabled), LayoutDao.Properties.ApplicationId.eq(siteId), LayoutDao.Properties.OrgUnitId.in(orgUnitIds));
               } else {
                  qb.where(LayoutDao.Properties.UserId.eq(userId), LayoutDao.Properties.IsEnabled.eq(enabled), LayoutDao.Properties.OrgUnitId.in(orgUnitIds));
               }
            } else if(siteId != null && !siteId.equals("")) {
               qb.where(LayoutDao.Properties.UserId.eq(userId), LayoutDao.Properties.IsEnabled.eq(enabled), LayoutDao.Properties.ApplicationId.eq(siteId));
            } else {
               qb.where(LayoutDao.Properties.UserId.eq(userId), LayoutDao.Properties.IsEnabled.eq(enabled));
            }
         }

         results = qb.list();
      }

      return results;
   }

   /**
    * Local id of the user's import type, or -1 when userId is null or none matches.
    */
   public long findImportTypeId(ImportTypeDao dao, String importTypeId, String userId) {
      long id = -1L;
      if(userId != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(ImportTypeDao.Properties.UserId.eq(userId), ImportTypeDao.Properties.ImportTypeId.eq(importTypeId));
         List layouts = qb.list();
         if(layouts != null && !layouts.isEmpty()) {
            Feature2 importType = (Feature2)layouts.get(0);
            id = importType.getId();
         }
      }

      return id;
   }

   /**
    * Never returns null: a null DAO yields an empty list.
    */
   public List<Photo> findFilterItems(FilterItemDao filterItemDao, long layoutFilterId) {
      List items = null;
      if(filterItemDao != null) {
         QueryBuilder qb = filterItemDao.queryBuilder();
         qb.where(FilterItemDao.Properties.LayoutFilterId.eq(layoutFilterId));
         items = qb.list();
      }

      if(items == null) {
         items = new ArrayList();
      }

      return items;
   }

   /**
    * Local id of the user's layout by its server layout id, or -1; filterDataSetIdsByValues and
    * searchDataSets stop early on -1.
    */
   public long findLayoutId(LayoutDao dao, String layoutId, String userId) {
      long id = -1L;
      if(userId != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(LayoutDao.Properties.UserId.eq(userId), LayoutDao.Properties.LayoutId.eq(layoutId));
         List layouts = qb.list();
         if(layouts != null && !layouts.isEmpty()) {
            AppSettings layout = (AppSettings)layouts.get(0);
            id = layout.getId();
         }
      }

      return id;
   }

   /**
    * Same selection as findLayouts, with CanImport also required to be true.
    */
   public List<AppSettings> findImportableLayouts(LayoutDao dao, String userId, String siteId, List<String> orgUnitIdList) {
      Boolean enabled = Boolean.TRUE;
      List results = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         if(userId != null) {
            if(orgUnitIdList != null && orgUnitIdList.size() != 0) {
               ArrayList orgUnitIds = new ArrayList();
               orgUnitIds.add("0");
               orgUnitIds.add("-1");
               Iterator iterator = orgUnitIdList.iterator();

               while(iterator.hasNext()) {
                  String org = (String)iterator.next();
                  orgUnitIds.add(org);
               }

               if(siteId != null && !siteId.equals("")) {
                  qb.where(LayoutDao.Properties.UserId.eq(userId), LayoutDao.Properties.IsEnabled.eq(enabled), LayoutDao.Properties.CanImport.eq(enabled), LayoutDao.Properties.ApplicationId.eq(siteId), LayoutDao.Properties.OrgUnitId.in(orgUnitIds));
               } else {
                  qb.where(LayoutDao.Properties.UserId.eq(userId), LayoutDao.Properties.IsEnabled.eq(enabled), LayoutDao.Properties.CanImport.eq(enabled), LayoutDao.Properties.OrgUnitId.in(orgUnitIds));
               }
            } else if(siteId != null && !siteId.equals("")) {
               qb.where(LayoutDao.Properties.UserId.eq(userId), LayoutDao.Properties.IsEnabled.eq(enabled), LayoutDao.Properties.CanImport.eq(enabled), LayoutDao.Properties.ApplicationId.eq(siteId));
            } else {
               qb.where(LayoutDao.Properties.UserId.eq(userId), LayoutDao.Properties.IsEnabled.eq(enabled), LayoutDao.Properties.CanImport.eq(enabled));
            }
         }

         results = qb.list();
      }

      return results;
   }

   /**
    * Returns id itself when a filter row with that id exists and -1 otherwise; an input of -1
    * skips the query.
    */
   public long findLayoutFilterIdById(LayoutFilterDao layoutFilterDao, long id) {
      long localId = -1L;
      if(-1L != id) {
         QueryBuilder qb = layoutFilterDao.queryBuilder();
         qb.where(LayoutFilterDao.Properties.Id.eq(id));
         List filters = qb.list();
         if(filters != null && !filters.isEmpty()) {
            LayoutFilter filter = (LayoutFilter)filters.get(0);
            localId = filter.getId();
         }
      }

      return localId;
   }

   /**
    * Returns the group instance positions, from 0 to maxEntries inclusive, that pass every filter
    * entry; maxEntries 3 starts from [0, 1, 2, 3]. Each entry narrows positions in place and the
    * loop stops once it is empty. Most types only remove positions whose fetched row fails the
    * test, so an instance with no row for the item stays; date and lookup filters instead rebuild
    * the list from matching rows, dropping such instances.
    */
   public ArrayList<Integer> findMatchingGroupInstances(DataSetItemDao dataSetItemDao, LayoutItemDao layoutItemDao, DomainDao domainDao, DomainValueDao domainValueDao, String layoutId, long dataSetId, String groupLayoutItemId, int maxEntries, HashMap<String, String> filterMap) {
      ArrayList<Integer> positions = new ArrayList<>();
      for(int i = 0; i <= maxEntries; ++i) {
         positions.add(i);
      }

      // With a null data set item or domain value DAO every position is returned unfiltered.
      if(dataSetItemDao != null && domainValueDao != null) {
         Iterator<Map.Entry<String, String>> iterator = filterMap.entrySet().iterator();
         // An empty list cannot grow back through the removal branches, so the loop ends early.
         while(iterator.hasNext() && positions.size() != 0) {
            Map.Entry<String, String> entry = iterator.next();
            String itemId = entry.getKey();
            String itemValue = entry.getValue();
            QueryBuilder<AttributeDefinition> layoutItemQb = layoutItemDao.queryBuilder();
            layoutItemQb.where(LayoutItemDao.Properties.ItemId.eq(itemId));
            // An entry naming an unknown layout item is skipped and removes nothing.
            if(layoutItemQb.count() == 0L) {
               continue;
            }

            AttributeDefinition layoutItem = layoutItemQb.list().get(0);
            // Numeric and GPS types go to the last else and text types to the one before it; the
            // nested branches cover boolean, list, date, barcode and Bluetooth types.
            if(!layoutItem.getType().equalsIgnoreCase("Integer") && !layoutItem.getType().equalsIgnoreCase("Decimal") && !layoutItem.getType().equalsIgnoreCase("Calculation") && !layoutItem.getType().equalsIgnoreCase("GpsControl")) {
               if(!layoutItem.getType().equalsIgnoreCase("Text") && !layoutItem.getType().equalsIgnoreCase("LargeText") && !layoutItem.getType().equalsIgnoreCase("DomainComment")) {
                  if(layoutItem.getType().equalsIgnoreCase("Boolean")) {
                     List<DataSetItem> matchList = new ArrayList<>();
                     // Fewer than 900 positions are bound as an IN list; 900 or more are joined
                     // into raw SQL text, with only the item id bound.
                     if(positions.size() < 900) {
                        QueryBuilder<DataSetItem> findItems = dataSetItemDao.queryBuilder();
                        findItems.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.LayoutItemId.eq(itemId), DataSetItemDao.Properties.GroupInstanceNumber.in(positions));
                        matchList = findItems.list();
                     } else {
                        // dataSetId and the positions are numbers inlined into the text; itemId is
                        // the one bound argument.
                        matchList = dataSetItemDao.queryRaw(" WHERE " + DataSetItemDao.Properties.DataSetId.columnName + "=" + dataSetId + " AND " + DataSetItemDao.Properties.LayoutItemId.columnName + "=? AND " + DataSetItemDao.Properties.GroupInstanceNumber.columnName + " IN (" + TextUtils.join(",", positions) + ")", String.valueOf(itemId));
                     }

                     if(matchList.size() > 0) {
                        for(DataSetItem match : matchList) {
                           String current = match.getValue();
                           if(current == null || current.equals("")) {
                              current = Boolean.toString(false);
                           }

                           // An empty filter value keeps every position; otherwise an empty stored
                           // value counts as "false" and the comparison ignores case.
                           if(!current.toLowerCase().equals(itemValue.toLowerCase()) && !itemValue.equals("")) {
                              positions.remove(match.getPosition());
                           }
                        }
                     }
                  } else if(!layoutItem.getType().equalsIgnoreCase("LookupList") && !layoutItem.getType().equalsIgnoreCase("MultiSelectList")) {
                     if(!layoutItem.getType().equalsIgnoreCase("Date") && !layoutItem.getType().equalsIgnoreCase("DateTime")) {
                        if(layoutItem.getType().equalsIgnoreCase("BarcodeScan")) {
                           // Barcode: rows holding exactly itemValue at the current positions are
                           // gathered, and each position is added only if absent.
                           QueryBuilder<DataSetItem> findItems = dataSetItemDao.queryBuilder();
                           findItems.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.DataSetitemValue.eq(itemValue), DataSetItemDao.Properties.LayoutItemId.eq(itemId), DataSetItemDao.Properties.GroupInstanceNumber.in(positions));
                           if(findItems.count() > 0L) {
                              for(DataSetItem value : findItems.list()) {
                                 if(!positions.contains(value.getPosition())) {
                                    positions.add(value.getPosition());
                                 }
                              }
                           }
                        } else if(layoutItem.getType().equalsIgnoreCase("BluetoothDataReader")) {
                           QueryBuilder<DataSetItem> findItems = dataSetItemDao.queryBuilder();
                           findItems.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.DataSetitemValue.eq(itemValue), DataSetItemDao.Properties.LayoutItemId.eq(itemId), DataSetItemDao.Properties.GroupInstanceNumber.in(positions));
                           if(findItems.count() > 0L) {
                              for(DataSetItem value : findItems.list()) {
                                 if(!positions.contains(value.getPosition())) {
                                    positions.add(value.getPosition());
                                 }
                              }
                           }
                        }
                     } else {
                        // "from,to" selects the range; a start alone selects later values, as in
                        // filterDataSetIdsByValues. Unlike there, no keywords are resolved: the
                        // parts are used as given.
                        String[] dateRange = itemValue.split(",");
                        QueryBuilder<DataSetItem> findItems = dataSetItemDao.queryBuilder();
                        findItems.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), dateRange.length > 1 ? DataSetItemDao.Properties.DataSetitemValue.between(dateRange[0], dateRange[1]) : DataSetItemDao.Properties.DataSetitemValue.gt(dateRange[0]), DataSetItemDao.Properties.LayoutItemId.eq(itemId), DataSetItemDao.Properties.GroupInstanceNumber.in(positions));
                        // Clearing here does not change the query: greenDAO copied the IN values
                        // out of positions when in() built the condition above.
                        positions.clear();
                        if(findItems.count() > 0L) {
                           for(DataSetItem value : findItems.list()) {
                              if(!positions.contains(value.getPosition())) {
                                 positions.add(value.getPosition());
                              }
                           }
                        }
                     }
                  } else if(itemValue.equals("")) {
                     // Lookup or multi-select with an empty filter value: every fetched row
                     // passes, so positions are left as they were.
                     List<DataSetItem> matchList = new ArrayList<>();
                     if(positions.size() < 900) {
                        QueryBuilder<DataSetItem> findItems = dataSetItemDao.queryBuilder();
                        findItems.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.LayoutItemId.eq(itemId), DataSetItemDao.Properties.GroupInstanceNumber.in(positions));
                        matchList = findItems.list();
                     } else {
                        matchList = dataSetItemDao.queryRaw(" WHERE " + DataSetItemDao.Properties.DataSetId.columnName + "=" + dataSetId + " AND " + DataSetItemDao.Properties.LayoutItemId.columnName + "=? AND " + DataSetItemDao.Properties.GroupInstanceNumber.columnName + " IN (" + TextUtils.join(",", positions) + ")", String.valueOf(itemId));
                     }

                     if(matchList.size() > 0) {
                        for(DataSetItem match : matchList) {
                           if(!match.getValue().contains(itemValue) && !itemValue.equals("")) {
                              positions.remove(match.getPosition());
                           }
                        }
                     }
                  } else {
                     // Lookup with a value: display values equal to itemValue are mapped to stored
                     // ids as in filterDataSetIdsByValues, and positions become those whose row
                     // matches any of them; with no domain or no matching display value, positions
                     // stay unchanged.
                     String domainTypeId = layoutItem.getIconName();
                     QueryBuilder<Picklist> domainQb = domainDao.queryBuilder();
                     domainQb.where(DomainDao.Properties.DomainTypeId.eq(domainTypeId));
                     if(domainQb.count() > 0L) {
                        long localDomainId = domainQb.list().get(0).getId();
                        QueryBuilder<Attribute> domainValueQb = domainValueDao.queryBuilder();
                        domainValueQb.where(DomainValueDao.Properties.DomainTypeId.eq(localDomainId), DomainValueDao.Properties.DisplayValue.eq(itemValue));
                        if(domainValueQb.count() > 0L) {
                           WhereCondition propCond = null;
                           for(Attribute domainValue : domainValueQb.list()) {
                              QueryBuilder<DataSetItem> orQb = dataSetItemDao.queryBuilder();
                              String idValue = domainValue.getName();
                              if(layoutItem.getType().equalsIgnoreCase("MultiSelectList")) {
                                 idValue = "%" + idValue + "%";
                              }

                              if(propCond != null) {
                                 propCond = orQb.or(propCond, DataSetItemDao.Properties.DataSetitemValue.like(idValue));
                              } else {
                                 propCond = DataSetItemDao.Properties.DataSetitemValue.like(idValue);
                              }
                           }

                           QueryBuilder<DataSetItem> findItemsWithValue = dataSetItemDao.queryBuilder();
                           findItemsWithValue.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.LayoutItemId.eq(itemId), DataSetItemDao.Properties.GroupInstanceNumber.in(positions), propCond);
                           // As in the date branch, the IN values were already taken from
                           // positions when the condition was built, so clearing first is
                           // harmless.
                           positions.clear();
                           if(findItemsWithValue.count() > 0L) {
                              for(DataSetItem findItemWithValue : findItemsWithValue.list()) {
                                 if(!positions.contains(findItemWithValue.getPosition())) {
                                    positions.add(findItemWithValue.getPosition());
                                 }
                              }
                           }
                        }
                     }
                  }
               } else {
                  List<DataSetItem> matchList = new ArrayList<>();
                  if(positions.size() < 900) {
                     QueryBuilder<DataSetItem> findItems = dataSetItemDao.queryBuilder();
                     findItems.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.LayoutItemId.eq(itemId), DataSetItemDao.Properties.GroupInstanceNumber.in(positions));
                     matchList = findItems.list();
                  } else {
                     matchList = dataSetItemDao.queryRaw(" WHERE " + DataSetItemDao.Properties.DataSetId.columnName + "=" + dataSetId + " AND " + DataSetItemDao.Properties.LayoutItemId.columnName + "=? AND " + DataSetItemDao.Properties.GroupInstanceNumber.columnName + " IN (" + TextUtils.join(",", positions) + ")", String.valueOf(itemId));
                  }

                  if(matchList.size() > 0) {
                     for(DataSetItem match : matchList) {
                        String current = match.getValue();
                        boolean matches;
                        // Text: an empty filter keeps every row; otherwise a case-insensitive
                        // substring must match and a null value fails.
                        if(itemValue.equals("")) {
                           matches = current == null || current.contains(itemValue) || itemValue.equals("");
                        } else {
                           matches = current != null && current.toLowerCase().contains(itemValue.toLowerCase());
                        }

                        if(!matches) {
                           positions.remove(match.getPosition());
                        }
                     }
                  }
               }
            } else {
               List<DataSetItem> matchList = new ArrayList<>();
               if(positions.size() < 900) {
                  QueryBuilder<DataSetItem> findItems = dataSetItemDao.queryBuilder();
                  findItems.where(DataSetItemDao.Properties.DataSetId.eq(dataSetId), DataSetItemDao.Properties.LayoutItemId.eq(itemId), DataSetItemDao.Properties.GroupInstanceNumber.in(positions));
                  matchList = findItems.list();
               } else {
                  matchList = dataSetItemDao.queryRaw(" WHERE " + DataSetItemDao.Properties.DataSetId.columnName + "=" + dataSetId + " AND " + DataSetItemDao.Properties.LayoutItemId.columnName + "=? AND " + DataSetItemDao.Properties.GroupInstanceNumber.columnName + " IN (" + TextUtils.join(",", positions) + ")", String.valueOf(itemId));
               }

               if(matchList.size() > 0) {
                  for(DataSetItem match : matchList) {
                     // Numeric and GPS: a value passes when it contains itemValue as text, when
                     // the filter is empty, or when both parse to the same double. Filter "2"
                     // passes a stored "12" by substring, and filter "5.0" passes a stored "5" by
                     // parsing.
                     String current = match.getValue() == null ? "" : match.getValue();
                     boolean matches;
                     if(!current.contains(itemValue) && !itemValue.equals("")) {
                        try {
                           matches = Double.parseDouble(current) == Double.parseDouble(itemValue);
                        } catch (NumberFormatException e) {
                           matches = false;
                        }
                     } else {
                        matches = true;
                     }

                     if(!matches) {
                        positions.remove(match.getPosition());
                     }
                  }
               }
            }
         }
      }

      return positions;
   }

   /**
    * Local id of the filter with this server filter id, or -1 when filterId is null or none
    * matches; no user condition is applied.
    */
   public long findLayoutFilterIdByFilterId(LayoutFilterDao layoutFilterDao, String filterId) {
      long id = -1L;
      if(filterId != null) {
         QueryBuilder qb = layoutFilterDao.queryBuilder();
         qb.where(LayoutFilterDao.Properties.LayoutFilterId.eq(filterId));
         List filters = qb.list();
         if(filters != null && !filters.isEmpty()) {
            LayoutFilter filter = (LayoutFilter)filters.get(0);
            id = filter.getId();
         }
      }

      return id;
   }

   /**
    * Descriptor items of one section, in numeric display order.
    */
   public List<AttributeDefinition> findDescriptorLayoutItems(LayoutItemDao dao, long section) {
      List items = null;
      if(dao != null) {
         QueryBuilder qb = dao.queryBuilder();
         qb.where(LayoutItemDao.Properties.SectionId.eq(section), LayoutItemDao.Properties.IsDescriptor.eq(Boolean.TRUE));
         qb.orderRaw("cast(" + LayoutItemDao.Properties.DisplayOrder.columnName + " as int)");
         items = qb.list();
      }

      return items;
   }

   /**
    * Local record id of the print layout with this server id, or -1 when id is null or none
    * matches.
    */
   public long findPrintLayoutIdById(PrintLayoutDao printLayoutDao, String id, String userId) {
      long localId = -1L;
      if(id != null) {
         QueryBuilder qb = printLayoutDao.queryBuilder();
         qb.where(PrintLayoutDao.Properties.PrintLayoutId.eq(id));
         List printLayouts = qb.list();
         if(printLayouts != null && !printLayouts.isEmpty()) {
            Profile printLayout = (Profile)printLayouts.get(0);
            localId = printLayout.getRecordId();
         }
      }

      return localId;
   }

   /**
    * Items of one print layout in numeric display order.
    */
   public List<IconSetting> findPrintLayoutItems(PrintLayoutItemDao printLayoutItemDao, String printLayoutId) {
      List items = null;
      if(printLayoutItemDao != null) {
         QueryBuilder qb = printLayoutItemDao.queryBuilder();
         qb.where(PrintLayoutItemDao.Properties.PrintLayoutId.eq(printLayoutId));
         qb.orderRaw("cast(" + PrintLayoutItemDao.Properties.DisplayOrder.columnName + " as int)");
         items = qb.list();
      }

      return items;
   }

   /**
    * Local record id of the user's section, or -1 when sectionId is null or none matches.
    */
   public long findSectionId(SectionDao sectionDao, String sectionId, String userId) {
      long id = -1L;
      if(sectionId != null) {
         QueryBuilder qb = sectionDao.queryBuilder();
         qb.where(SectionDao.Properties.SectionId.eq(sectionId), SectionDao.Properties.UserId.eq(userId));
         List sections = qb.list();
         if(sections != null && !sections.isEmpty()) {
            app.entity.Property section = (app.entity.Property)sections.get(0);
            id = section.getRecordId();
         }
      }

      return id;
   }

   /**
    * Every item of one section in numeric display order.
    */
   public List<AttributeDefinition> findLayoutItemsBySection(LayoutItemDao layoutItemDao, long section) {
      List items = null;
      if(layoutItemDao != null) {
         QueryBuilder qb = layoutItemDao.queryBuilder();
         qb.where(LayoutItemDao.Properties.SectionId.eq(section));
         qb.orderRaw("cast(" + LayoutItemDao.Properties.DisplayOrder.columnName + " as int)");
         items = qb.list();
      }

      return items;
   }

   /**
    * Local record id of the user's ticket sequence, or -1 when userId is null or none matches.
    */
   public long findTicketSequenceId(TicketSequenceIssuedDao ticketSequenceIssuedDao, String ticketSequenceId, String userId) {
      long id = -1L;
      if(userId != null) {
         QueryBuilder qb = ticketSequenceIssuedDao.queryBuilder();
         qb.where(TicketSequenceIssuedDao.Properties.UserId.eq(userId), TicketSequenceIssuedDao.Properties.TicketSequenceId.eq(ticketSequenceId));
         List tickets = qb.list();
         if(tickets != null && !tickets.isEmpty()) {
            Option ticket = (Option)tickets.get(0);
            id = ticket.getRecordId();
         }
      }

      return id;
   }

   /**
    * Every section of a layout, enabled or not, in numeric display order.
    */
   public List<app.entity.Property> findSectionsByLayout(SectionDao sectionDao, long layoutId) {
      List sections = null;
      if(sectionDao != null) {
         QueryBuilder qb = sectionDao.queryBuilder();
         qb.where(SectionDao.Properties.LayoutId.eq(layoutId));
         qb.orderRaw("cast(" + SectionDao.Properties.DisplayOrder.columnName + " as int)");
         sections = qb.list();
      }

      return sections;
   }

   /**
    * Tries each layout item row with this item id and returns getSortOrder() of the first whose
    * getPageIndex() names a section owned by the user, or -1 when none does. One section query
    * runs per candidate row.
    */
   public long findLayoutItemSectionId(LayoutItemDao layoutItemDao, SectionDao sectionDao, String layoutItemId, String userId) {
      long sectionSortIndex = -1L;
      if(layoutItemId != null) {
         QueryBuilder itemQb = layoutItemDao.queryBuilder();
         itemQb.where(LayoutItemDao.Properties.ItemId.eq(layoutItemId));
         List itemSections = itemQb.list();
         if(itemSections != null && !itemSections.isEmpty()) {
            Iterator iterator = itemSections.iterator();

            while(iterator.hasNext()) {
               AttributeDefinition itemSection = (AttributeDefinition)iterator.next();
               QueryBuilder qb = sectionDao.queryBuilder();
               qb.where(SectionDao.Properties.Id.eq(itemSection.getPageIndex()), SectionDao.Properties.UserId.eq(userId));
               List sections = qb.list();
               if(sections != null && !sections.isEmpty()) {
                  sectionSortIndex = itemSection.getSortOrder();
                  break;
               }
            }
         }
      }

      return sectionSortIndex;
   }

   /**
    * Every user row, or null when userDao is null.
    */
   public List<Setting> findUserList(UserDao userDao) {
      return userDao != null?userDao.queryBuilder().list():null;
   }

   /**
    * getSortOrder() of the first item with this item id in the section, or -1 when itemId is null
    * or none matches.
    */
   public long findLayoutItemIdByItemAndSection(LayoutItemDao layoutItemDao, String itemId, long sectionId) {
      long id = -1L;
      if(itemId != null) {
         QueryBuilder qb = layoutItemDao.queryBuilder();
         qb.where(LayoutItemDao.Properties.ItemId.eq(itemId), LayoutItemDao.Properties.SectionId.eq(sectionId));
         List layoutItems = qb.list();
         if(layoutItems != null && !layoutItems.isEmpty()) {
            AttributeDefinition layoutItem = (AttributeDefinition)layoutItems.get(0);
            id = layoutItem.getSortOrder();
         }
      }

      return id;
   }

   /**
    * Enabled applications of the user sorted by name; with a null userId every row comes back
    * unsorted.
    */
   public List<Site> findApplications(ApplicationDao applicationDao, String userId) {
      List results = null;
      if(applicationDao != null) {
         QueryBuilder qb = applicationDao.queryBuilder();
         if(userId != null) {
            qb.where(ApplicationDao.Properties.UserId.eq(userId), ApplicationDao.Properties.IsEnabled.eq(Boolean.TRUE));
            qb.orderAsc(ApplicationDao.Properties.Name);
         }

         results = qb.list();
      }

      return results;
   }

   /**
    * Record id of the first print layout item with this item id in any print layout, or -1.
    */
   public long findPrintLayoutItemIdByItem(PrintLayoutItemDao printLayoutItemDao, String layoutItemId) {
      long localId = -1L;
      if(layoutItemId != null) {
         QueryBuilder qb = printLayoutItemDao.queryBuilder();
         qb.where(PrintLayoutItemDao.Properties.ItemId.eq(layoutItemId));
         List items = qb.list();
         if(items != null && !items.isEmpty()) {
            IconSetting item = (IconSetting)items.get(0);
            localId = item.getRecordId();
         }
      }

      return localId;
   }

   static {
      // Runs once when the class loads, so TAG is set before any method can log with it.
      TAG = "a";
   }
}
