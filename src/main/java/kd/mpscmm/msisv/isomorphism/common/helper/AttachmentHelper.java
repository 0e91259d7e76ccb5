/*
 * Builds an attachment package for one target record, stamping it with the target entity's app id,
 * its form name and the record's primary key, and persists the given attachment lists in a newly
 * started transaction.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;

public class AttachmentHelper {

    /**
     * 迁移附件，在独立事务中保存
     */
    public static void persistAttachments(MainEntityType targetOperateEntityType, Object targetPkId, Map<String, List<AttachmentItemInfo>> attachmentInfo) {
        final AttachmentInfoPackage attachmentInfoContainer = new AttachmentInfoPackage();
        //set appId
        attachmentInfoContainer.setAppId(targetOperateEntityType.getAppId());
        //set formId
        attachmentInfoContainer.setFormId(targetOperateEntityType.getName());
        attachmentInfoContainer.setPkId(targetPkId);
        attachmentInfoContainer.setAttachmentInfo(attachmentInfo);
        // requiresNew opens a separate transaction, and the try block closes its handle, so this
        // save commits or rolls back apart from any transaction the caller holds.
        try (TXHandle txHandle = TX.requiresNew()) {
            attachmentInfoContainer.persist();
        }
    }
}
