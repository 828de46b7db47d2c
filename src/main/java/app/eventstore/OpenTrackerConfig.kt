package app.eventstore;

import json.JsonField;

// 上报控制
data class OpenTrackerConfig(
    // 单次批处理最大上传个数
    @JsonField("batch_process_event_count") val batchProcessEventCount: Int = 10,
    // 事件批处理回调间隔
    @JsonField("batch_process_event_interval_mills") val batchProcessEventIntervalMills: Long = 100,
    // 单次分发最大间隔
    @JsonField("check_worker_interval_mills") val checkWorkerMaxIntervalMills: Long = 60000L,
    // 单次分发最小间隔
    @JsonField("check_worker_min_interval_mills") val checkWorkerMinIntervalMills: Long = 100,
    // 单次延迟上报时间
    @JsonField("send_worker_interval_mills") val sendWorkerIntervalMills: Long = 30000L,
    // 单次延迟最大间隔
    @JsonField("send_worker_max_interval_mills") val sendWorkerMaxIntervalMills: Long = 300000L,
    // 单次延迟最小间隔
    @JsonField("send_worker_min_interval_mills") val sendWorkerMinIntervalMills: Long = 10000L,
    // 重试延迟上报时间最大间隔
    @JsonField("send_worker_retry_interval_mills") val sendWorkerRetryIntervalMills: Long = 10000L,
    // 单次查询包最大数量
    @JsonField("query_pack_event_count") val queryPackEventCount: Int = 4,
    // 包内容的最大件数
    @JsonField("pack_contain_event_max_count") val packContainEventMaxCount: Int = 20,
    // 删除事件达到失败回滚条件（发送失败次数）
    @JsonField("delete_event_fail_count") val deleteEventFailCount: Int = 5
)
