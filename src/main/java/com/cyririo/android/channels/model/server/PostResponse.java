package com.cyririo.android.channels.model.server;

import com.cyririo.android.channels.model.Post;

import java.util.List;
import java.util.Map;

/**
 * One page of a channel's posts: the post ids newest first, and the posts by id.
 */
public class PostResponse {
    private List<String> order;
    private Map<String, Post> posts;

    public List<String> getOrder() {
        return order;
    }

    public Map<String, Post> getPosts() {
        return posts;
    }
}
