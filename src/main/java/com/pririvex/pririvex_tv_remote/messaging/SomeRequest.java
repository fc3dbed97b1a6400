package com.pririvex.pririvex_tv_remote.messaging;

/**
 * Классический клиент/сервер запрос.
 */
public class SomeRequest {
    /**
     * Произвольные данные, передаваемые через запрос
     */
    public String text;
}
