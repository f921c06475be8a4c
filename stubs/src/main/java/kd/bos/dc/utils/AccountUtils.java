package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dc.api.model.Account;

/** Stand-in for the host platform's data center lookup, over the seed's "accounts". */
public class AccountUtils {

    private static final List<Account> ACCOUNTS = new ArrayList<>();

    /** Stand-in only: replaces the known data centers. */
    public static void load(JSONArray accounts) {
        ACCOUNTS.clear();
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                ACCOUNTS.add(new Account(accounts.getJSONObject(i)));
            }
        }
    }

    /** The data center with this id, or null. */
    public static Account getAccountById(String accountId) {
        for (Account account : ACCOUNTS) {
            if (Objects.equals(account.getAccountId(), accountId)) {
                return account;
            }
        }
        return null;
    }

    /** The data center with this id in this tenant, or null. */
    public static Account getCorrectAccount(String accountId, String tenantCode) {
        for (Account account : ACCOUNTS) {
            if (Objects.equals(account.getAccountId(), accountId)
                    && Objects.equals(account.getTenantCode(), tenantCode)) {
                return account;
            }
        }
        return null;
    }
}
