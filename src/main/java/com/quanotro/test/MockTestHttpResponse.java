/*
 * Produces sample JSON array strings for tests: fifteen objects with names and random ages, or
 * four fixed strings.
 */
package com.quanotro.test;

import com.alibaba.fastjson.JSON;

import java.util.Random;

public class MockTestHttpResponse {

    public String name;

    public int age;


    public static String mockObjectJsonArrayResponse(){
        int len=15;
        MockTestHttpResponse[] responses=new MockTestHttpResponse[len];
        Random r=new Random();
        for(int i=0;i<len;i++){
            responses[i] =new MockTestHttpResponse();
            responses[i].name="GoF "+i;
            // nextInt(100) gives ages from 0 to 99; names run "GoF 0" to "GoF 14".
            responses[i].age=r.nextInt(100);
        }
        return JSON.toJSONString(responses);
    }

    public static String mockStringJsonArrayResponse(){
        String[] responses=new String[]{"hello","world","i am ", " coming"};
        return JSON.toJSONString(responses);
    }

}
