// Stands in for the Kingdee Cosmic platform: follows the stored BOTP link rows (_lk) of bills upstream.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.MemoryStore;

public class BFTrackerServiceHelper {

    /**
     * 所给行（entityKey 为单据标识时是单据头，entryIds 即单据主键）的全部上游关联：
     * 每条关联一个 BFRow（本行 <- 源行），再沿源行的关联继续向上（A->B->C 时由 C 得到 C<-B 与 B<-A）
     */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entityKey, Long[] billIds, Long[] entryIds,
                                               OperateOption option) {
        // The option argument is ignored in this stub, and the links come from the _lk rows kept
        // on the stored bills, whereas the platform reads its own BOTP link tracking tables.
        List<BFRow> result = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        List<Long> wanted = Arrays.asList(entryIds);
        for (Long billId : billIds) {
            DynamicObject bill = MemoryStore.get(entityNumber, billId);
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : ConvertServiceHelper.rowsOf(bill, entityKey)) {
                if (wanted.contains(row.getPkValue())) {
                    collect(entityNumber, entityKey, billId, row, result, visited);
                }
            }
        }
        return result;
    }

    private static void collect(String entityNumber, String entityKey, Long billId, DynamicObject row,
                                List<BFRow> result, Set<String> visited) {
        String link = entityNumber.equals(entityKey) ? ConvertServiceHelper.HEAD_LINK : entityKey + "_lk";
        if (!row.containsProperty(link)) {
            return;
        }
        BFRowId id = new BFRowId(ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityKey).getTableId(),
            billId, (Long) row.getPkValue());
        for (DynamicObject linkRow : row.getDynamicObjectCollection(link)) {
            BFRowId sId = new BFRowId(linkRow.getLong(link + "_stableid"), linkRow.getLong(link + "_sbillid"),
                linkRow.getLong(link + "_sid"));
            result.add(new BFRow(id, sId));
            TableDefine define = ConvertMetaServiceHelper.loadTableDefine(sId.getTableId());
            if (define == null || !visited.add(sId.toString())) {
                continue;
            }
            DynamicObject sourceBill = MemoryStore.get(define.getEntityNumber(), sId.getBillId());
            if (sourceBill == null) {
                continue;
            }
            for (DynamicObject sourceRow : ConvertServiceHelper.rowsOf(sourceBill, define.getEntityKey())) {
                if (sId.getEntryId().equals(sourceRow.getPkValue())) {
                    collect(define.getEntityNumber(), define.getEntityKey(), sId.getBillId(), sourceRow, result, visited);
                }
            }
        }
    }
}
