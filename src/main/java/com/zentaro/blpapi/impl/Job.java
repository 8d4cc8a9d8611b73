package com.zentaro.blpapi.impl;

/**
 * Work that waits for a service on a connection: a task runs at once, or is stored until the
 * service's registration completes.
 */
public interface Job {

    public interface Task {
        void execute();
    }

    void sendOrDefer(Task task, CaseInsensitiveName serviceName, Connection3 connection);

    void onServiceRegistered(Result result, ServiceImpl serviceDefinition, Connection3 connection);

    void onServiceDeregistered(CaseInsensitiveName serviceName);
}
