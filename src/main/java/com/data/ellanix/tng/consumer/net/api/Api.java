package com.data.ellanix.tng.consumer.net.api;

/**
 * 1. 统一人口<br/>
 * 2. 简单的任务提交，转交APIRequest给HttpClient<br/>
 * 3. 不允许嵌入任何业务逻辑，业务逻辑尽量放在解析类中，或者解析类的调用方<br/>
 */
public interface Api {

}
