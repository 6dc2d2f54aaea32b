/*
 * Turns a response of the form {code, msg, data} into a BaseResponse. parseToBaseResponse reads
 * the three fields with org.json, then parseObject converts the data text into the requested type
 * with fastjson. A null type or StringResponse keeps the text. ResponseCallback.ArrayResponse<Foo>
 * builds a typed Foo[] through parseArrayResponse, and a plain class is parsed as one object or,
 * for bracketed text, as a list. fastjson failures are rethrown as DataParseException, with the
 * type and the source text in the message.
 */
package com.quanotro.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.quanotro.exception.DataParseException;
import com.quanotro.listener.ResponseCallback;
import com.quanotro.test.MockTestHttpResponse;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

/**
 * desc: 响应数据的解析类
 */
class ResponseParser {

    /**
     * Data texts that parseObject treats as empty, returning null for them.
     */
    private static final String STRING_ARRAY = "[]";
    private static final String STRING_OBJECT = "{}";
    private static final String NULL = "null";


    /**
     * Accepts only ArrayResponse<Foo> where Foo is a concrete class other than Object; a nested
     * generic argument throws a RuntimeException.
     */
    private static <T> T parseArrayResponse(ParameterizedType parameterizedType, String originResponseData) throws Exception {
        Type userType = parameterizedType.getActualTypeArguments()[0];
        if (!(userType instanceof Class)) {
            throw new RuntimeException("nested too deep");
        }
        //只解析 ArrayResponse<T> 其中T为普通的类
        if (userType == Object.class) {
            throw new RuntimeException("need a clear type");
        }
        //泛型为MockTestHttpResponse.class时使用模拟数据
        if (userType == MockTestHttpResponse.class) {
            originResponseData = MockTestHttpResponse.mockObjectJsonArrayResponse();
        }

        Class userComponentClass = (Class) userType;
        List<?> list;
        try {

            list = JSON.parseArray(originResponseData, userComponentClass);
        } catch (Throwable t) {
            throw new DataParseException("ResponseMapFunction2 exception ;type= ResponseCallback.ArrayResponse<" + userComponentClass.getSimpleName() + ">" + " ;originData =" + originResponseData);
        }
        // fastjson returns a List, so its items are copied into an array created with the
        // component class; for example, three Foo items become a Foo[3] wrapped in ArrayResponse.
        int size = list.size();
        Object o = Array.newInstance(userComponentClass, size);
        for (int i = 0; i < size; i++) {
            Array.set(o, i, list.get(i));
        }
        return (T) new ResponseCallback.ArrayResponse<>(o);
    }

    private static <T> T parseObject(String dataString, Type type) throws Exception {
        // This check runs before any type check, so even a String or StringResponse type gets
        // null, not the text.
        if (TextUtils.isEmpty(dataString) || dataString.equals(NULL) ||
                dataString.equals(STRING_ARRAY) || dataString.equals(STRING_OBJECT)) {
            return null;
        }
        //type为空或者type 是String的类型
        if (null == type || type == ResponseCallback.StringResponse.class) {
            ResponseCallback.StringResponse stringResponse = new ResponseCallback.StringResponse();
            stringResponse.response = dataString;
            return (T) stringResponse;
        }

        //支持ArrayResponse<T>这样的返回数组
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            //rawType表示 parameterizedType中的最外层类型
            Type rawType = parameterizedType.getRawType();
            // Any other parameterized type is rejected with a plain RuntimeException, which is not
            // wrapped as DataParseException.
            if (rawType == ResponseCallback.ArrayResponse.class) {
                return parseArrayResponse(parameterizedType, dataString);
            } else {
                throw new RuntimeException("Generics are not supported");
            }
        }

        try {
            //数组解析
            // A String type takes the text as it is, an array included.
            if (type != String.class && dataString.startsWith("[") && dataString.endsWith("]")) {
                // Bracketed text with a non-String type is parsed as a list of that class, so the
                // result is a List even though the type names the element; for example,
                // "[{...},{...}]" with Foo.class gives a two-item List<Foo>.
                return (T) JSON.parseArray(dataString, (Class<T>) type);
            } else if (type == String.class) {
                return (T) dataString;
            }

            // Anything else is parsed as a single object of the type.
            return (T) JSON.parseObject(dataString, type);
        } catch (Throwable throwable) {
            throw new DataParseException("ResponseMapFunction2 exception ;type=" + type + ";source=" + dataString);
        }
    }

    /**
     * 基本的数据结构解析
     */
    public static ResponseBean parseToResponseBean(boolean isSync, String originResponse) throws Exception {
        // getInt and getString throw JSONException when code or msg is missing, so parsing fails
        // before data is read. A missing data gives null, and a JSON null gives JSONObject.NULL,
        // whose text "null" parseObject later maps to null.
        ResponseBean tempResponse = new ResponseBean();
        JSONObject jsonObject = new JSONObject(originResponse);
        tempResponse.code = jsonObject.getInt("code");
        tempResponse.msg = jsonObject.getString("msg");
        tempResponse.data = jsonObject.opt("data");

        if (null == tempResponse)
            throw new DataParseException("BasicResponseMapFunction exception ;source= " + originResponse);

        return tempResponse;
    }


    public static BaseResponse parseToBaseResponse(boolean isSync,
                                                   String originResponse,
                                                   Type responseType) throws Exception {
        ResponseBean tempResponse = parseToResponseBean(isSync, originResponse);
        // toString turns a JSONObject or JSONArray back into JSON text for fastjson, while a JSON
        // string gives its raw content.
        Object result = tempResponse.data == null ? null : parseObject(tempResponse.data.toString(), responseType);

        return new BaseResponse<>(tempResponse.code, tempResponse.msg, result);
    }

    /**
     * Holds the envelope fields between the org.json step and the typed step; the private
     * constructor limits creation to this parser.
     */
    static final class ResponseBean {
        public int code;
        public String msg = "";
        public Object data = "";

        private ResponseBean() {
        }
    }

}
