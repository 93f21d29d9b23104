/*
 * Walks every contact data row through the raw contact DAO and groups consecutive rows of one
 * contact into a field list. Each finished group becomes a checksum entry via IccChecksumUtil. A
 * group is flushed when a row with a new contact id arrives, and once more after traversal for the
 * last contact. Entries collect in an instance map, which buildIccChecksum returns. Cancelling the
 * parent task stops the loop and raises UserCancelException.
 */
package com.lenovo.leos.cloud.sync.row.contact.icc.task.helper;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.Task;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.ConatctDaoFactory;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.icc.util.IccChecksumUtil;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.CheckSumVO;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 构建icc联系人校验码
 */
public class IccContactChecksumBuilderImpl implements IccContactChecksumBuilder {

	private Context context;
	private RawContactDao dao;
	private Task superTask;

	/**
	 * Shared by the visitor and buildOneContactChecksumRequest; each call to buildIccChecksum adds
	 * to this map and returns this same instance.
	 */
	private Map<CheckSumVO,Integer> revertAllChecksumVOMapV3=new HashMap<CheckSumVO,Integer>();


	public IccContactChecksumBuilderImpl(Context context, Task superTask) {
		this.context=context;
		dao=ConatctDaoFactory.newRawConatactDao(context);
		this.superTask=superTask;
	}
	
	/**
	 * 遍历所有联系人数据，并计算校验码
	 * @param listener 遍历与构建校验码进度监听
	 * @return 返回所有联系人校验码结果
	 */
	@Override
	public Map<CheckSumVO,Integer> buildIccChecksum(final StepProgressListener listener) throws UserCancelException {	
		// Fields of the contact being collected; because rows are requested ordered by
		// raw_contact_id, all fields of one contact arrive adjacent.
		final List<Field> fields = new ArrayList<Field>();
		final List<Field> photos = new ArrayList<Field>();
		dao.traverseAllContactData(new RawContactDao.DataVisitor(){
			
			@Override
			public boolean onVisit(Data data, int progress, int total) {
				// Rows that Field cannot convert are logged and skipped without reporting progress
				// or checking cancellation.
				Field field = Field.newInstance(data);
				if(field == null) {
					Log.d("TaskContactAdapter", "Unknown client field:" + data);
					return true;
				}
				// The previous field, whose cid marks where the current contact ends.
				Field last = fields.size() == 0 ? null : fields.get(fields.size() - 1);
				if("NAME".equals(field.mimetype)) {
					field.flag = "-1";
				} else {
					field.flag = "MOBILE";
				}
				//判断这个field所属的contact是不是和上一个不是同一个contact,若是则构造request
				if(last != null &&  field.cid != last.cid) {
					//不是同一联系人了,使用上一个的数据构建上传协议对象    完善对象
					buildOneContactChecksumRequest(fields, photos);
					//清理	
					fields.clear(); //开始收集下一联系人
					// Starts the next group after the previous contact was flushed; for rows with
					// cid 5, 5, 7, contact 5 is flushed when the first 7 arrives.
					fields.add(field);
					photos.clear();
					if ("IMAGE".equals(field.mimetype)){ //收集照片数据
						photos.add(field);
					} 
				}else {//相同的contact
					if ("IMAGE".equals(field.mimetype)){ //收集照片数据
						photos.add(field);
					}
					fields.add(field);
				}
				listener.onStepProgress(progress, total,null); //通知进展监听器当前进度
				// Returns false once the parent task is cancelled; cancellation is checked again
				// right after traversal.
				return !superTask.isCancelled();
			}
		}, "raw_contact_id"); //按照raw_contact_id排序
		//处理完毕，检查是否已经被取消
		if(superTask.isCancelled()) { //如果被取消了,则抛出取消异常
			throw new UserCancelException();
		}		
		//处理最后一个联系人
		if(fields.size() > 0) {
			// The final contact never meets a boundary row, so it is flushed here; an empty
			// traversal adds nothing.
			buildOneContactChecksumRequest(fields, photos);
		}		
		return revertAllChecksumVOMapV3;
	}	

	/**
	 * 构建一个联系人校验码数据
	 * @param fields 联系人数据字段集合
	 */
	private void buildOneContactChecksumRequest(List<Field> fields, List<Field> photos) {				
		
		//icc 的数据不需要头像
		CheckSumVO protoChecksumVo = IccChecksumUtil.buildIccChecksumVo(fields);		
		
		if (protoChecksumVo != null) {
			// A null VO means the contact had no non-empty name, phone or email, so it gets no
			// entry.
			revertAllChecksumVOMapV3.put(protoChecksumVo,protoChecksumVo.cid);
		}
	}
	
}
